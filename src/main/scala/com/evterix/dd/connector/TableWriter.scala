/*
 * Row writers that join a row's values with the schema's "delim" string, either printing a line to
 * standard output or writing one to an HDFS file.
 */
package com.evterix.dd.connector

import org.apache.hadoop.fs.FileSystem

class ScreenTableWriter(schema: Schema = DefaultIndexedDatasetElementWriteSchema)
  extends TableWriter {
  def writeRow(value: Any*): Unit = {
    // With delim ",", writeRow("u1", 3, 0.5) prints "u1,3,0.5"; a schema without "delim" throws
    // NoSuchElementException.
    println(value.mkString(schema("delim").asInstanceOf[String]))
  }
  /**
   * Standard output is left open, so there is nothing to release.
   */
  def close(): Unit = {
  }
}

class HDFSFileTableWriter(fileName: String, schema: Schema = DefaultIndexedDatasetElementWriteSchema, overwrite: Boolean = false)(implicit fs: FileSystem)
  extends HDFSFileLineWriter(fileName, overwrite) with TableWriter {
  def writeRow(value: Any*): Unit = {
    write(value.mkString(schema("delim").asInstanceOf[String]))
  }
}

trait TableWriter {
  def writeRow(value: Any*): Unit
  def close(): Unit
}
