package com.evterix.dd.connector

import scala.collection.mutable.HashMap

class Schema(params: (String, Any)*) extends HashMap[String, Any] {
  // A later duplicate key overrides an earlier one.
  this ++= params
  /**
   * Copies the entries into a new map, so later changes to either map leave the other unchanged.
   */
  def this(schemaToClone: Schema) {
    this()
    this ++= schemaToClone
  }
}

/** CSV-like element rows: row key in column 0, value in column 1. */
object DefaultIndexedDatasetElementReadSchema extends Schema(
  "delim" -> ",",
  "rowIDColumn" -> 0,
  "columnIDPosition" -> 1)

object DefaultIndexedDatasetElementWriteSchema extends Schema("delim" -> ",")

/** Sparse-matrix text rows such as "u1<TAB>i1:1.0 i2:2.0". */
object DefaultIndexedDatasetReadSchema extends Schema(
  "rowKeyDelim" -> "\t",
  "elementDelim" -> " ",
  "columnIdStrengthDelim" -> ":")

object DefaultIndexedDatasetWriteSchema extends Schema(DefaultIndexedDatasetReadSchema)
