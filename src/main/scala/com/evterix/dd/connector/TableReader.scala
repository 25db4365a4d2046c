/*
 * A table reader is a LineReader returning each row as a string array.
 */
package com.evterix.dd.connector

trait TableReader extends LineReader[Array[String]] {}
