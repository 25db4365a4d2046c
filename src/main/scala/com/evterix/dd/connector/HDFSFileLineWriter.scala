/*
 * Writes text lines to one HDFS file, which is created in the constructor; lines stay buffered
 * until close, which must be called.
 */
package com.evterix.dd.connector

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import org.apache.hadoop.fs.{FileSystem, Path}

class HDFSFileLineWriter(val fileName: String, val overwrite: Boolean = false)(implicit fs: FileSystem) {
  val path = new Path(fileName)
  val writer = new BufferedWriter(new OutputStreamWriter(fs.create(path, overwrite)))
  def write(line: String): Unit = {
    writer.write(line)
    writer.newLine()
  }
  def close(): Unit = writer.close()
}
