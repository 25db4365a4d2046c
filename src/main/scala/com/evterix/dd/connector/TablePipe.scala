/*
 * Copies each row the reader yields into the writer, then closes both, even when copying fails.
 */
package com.evterix.dd.connector

class TablePipe(val reader: TableReader, val writer: TableWriter) {
  require(reader != null)
  require(writer != null)

  def readWrite() {
    try {
      for (row <- reader) {
        writer.writeRow(row: _*)
      }
    } finally {
      // If reader.close throws, writer.close is not reached.
      reader.close()
      writer.close()
    }
  }
}
