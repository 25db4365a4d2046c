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
