/*
 * Builds a one-value-per-key map from delimited lines of the given files. The key and value
 * columns pass through the supplied StringConverters, which are identity by default. read consumes
 * the line reader, and close releases it.
 */
package com.evterix.dd.connector

import scala.collection.mutable
import org.apache.hadoop.fs.FileSystem

/**
 * Read set of data and return a Map
 */
trait KeyValueReader[K, V] {
  def read: Map[K, V]
  def close(): Unit
}

class HDFSMultipartFilesKeyValueReader[K,V](
    val files: Array[String],
    val schema: Schema = DefaultIndexedDatasetElementReadSchema,
    keyConverter: StringConverter[K] = new IdentityStringConverter,
    valueConverter: StringConverter[V] = new IdentityStringConverter)(
        implicit val fs: FileSystem) extends KeyValueReader[K, V] {

  val reader = new HDFSMultipartFileLineReader(files)

  override def close() = reader.close()

  override def read: Map[K, V] = {
    val keyValues = mutable.Map[K, V]()

    reader.foreach { line =>
      if (line.trim.isEmpty()) throw new IllegalArgumentException("Empty lines not allowed.")

      val row = line.split(schema("delim").asInstanceOf[String])

      if (row.length <= 1) throw new IllegalArgumentException("Invalid input file format.")

      val rowKey = keyConverter.read(row(schema("rowIDColumn").asInstanceOf[Int]))
      val value = valueConverter.read(row(schema("columnIDPosition").asInstanceOf[Int]))

      // A repeated key overwrites its earlier value, so "a,1" then "a,2" end as a -> 2 with
      // delimiter ",", key column 0 and value column 1.
      keyValues += (rowKey -> value)
    }

    keyValues.toMap
  }
}
