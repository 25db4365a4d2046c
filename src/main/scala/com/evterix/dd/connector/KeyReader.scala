/*
 * Collects the distinct key-column values from delimited lines of the given files into an
 * immutable set. read consumes the line reader, and close releases it.
 */
package com.evterix.dd.connector

import scala.collection.mutable
import org.apache.hadoop.fs.FileSystem

/**
 * Read set of data and return a Set
 */
trait KeyReader[K] {
  def read: Set[K]
  def close(): Unit
}

class HDFSMultipartFilesKeyReader(
    val files: Array[String],
    val schema: Schema = DefaultIndexedDatasetElementReadSchema)(
        implicit val fs: FileSystem) extends KeyReader[String] {

  val reader = new HDFSMultipartFileLineReader(files)

  override def close() = reader.close()

  /**
   * Blank or single-field lines are not rejected here, and a repeated key adds nothing to the set.
   */
  override def read: Set[String] = {
    val items = mutable.HashSet[String]()

    reader.foreach { line =>
      val row = line.split(schema("delim").asInstanceOf[String])
      items += row(schema("rowIDColumn").asInstanceOf[Int])
    }

    items.toSet
  }
}
