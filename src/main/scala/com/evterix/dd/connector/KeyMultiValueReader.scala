/*
 * Groups delimited text lines from the given files into a key-to-set-of-values map, with the
 * schema giving the delimiter and the key and value column indexes. Call read to consume the
 * lines, then close to release the line reader.
 */
package com.evterix.dd.connector

import scala.collection.mutable
import org.apache.hadoop.fs.FileSystem

/**
 * Read set of data and return multi-mapped Set
 */
trait KeyMultiValueReader[K, V] {
  def read: mutable.MultiMap[K, V]
  def close(): Unit
}

class HDFSMultipartFilesKeyMultiValueReader(
    val files: Array[String],
    val schema: Schema = DefaultIndexedDatasetElementReadSchema)(
        implicit val fs: FileSystem) extends KeyMultiValueReader[String, String] {

  val reader = new HDFSMultipartFileLineReader(files)

  override def close() = reader.close()

  /**
   * Blank lines and lines with fewer than two fields throw IllegalArgumentException. With
   * delimiter ",", key column 0 and value column 1, the lines "a,x", "a,y" and "a,x" give a -> {x,
   * y}.
   */
  override def read: mutable.HashMap[String, mutable.Set[String]] with mutable.MultiMap[String, String] = {
    val keyValues = new mutable.HashMap[String, mutable.Set[String]] with mutable.MultiMap[String, String]

    reader.foreach { line =>
      if (line.trim.isEmpty()) throw new IllegalArgumentException("Empty lines not allowed.")

      val row = line.split(schema("delim").asInstanceOf[String])

      if (row.length <= 1) throw new IllegalArgumentException("Invalid input file format.")

      val rowKey = row(schema("rowIDColumn").asInstanceOf[Int])
      val value = row(schema("columnIDPosition").asInstanceOf[Int])

      keyValues.addBinding(rowKey, value)
    }

    keyValues
  }
}
