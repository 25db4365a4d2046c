package com.evterix.dd.connector

/**
 * Convert a string into a value of type T
 */
trait StringConverter[T] {
  def read(key: String): T
}

class IdentityStringConverter() extends StringConverter[String] {
  override def read(key: String): String = key
}

class IntStringConverter() extends StringConverter[Int] {
  /**
   * Throws NumberFormatException on non-numeric or out-of-range text, e.g. "2147483648".
   */
  override def read(key: String): Int = key.toInt
}
