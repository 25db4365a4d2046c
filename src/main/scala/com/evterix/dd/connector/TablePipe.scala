package com.evterix.dd.connector

class TablePipe(val reader: TableReader, val writer: TableWriter) {
  require(reader != null)
  require(writer != null)

  def readWrite() {
    for (row <- reader) {
      writer.writeRow(row: _*)
    }
    // Reached only if every row copies without throwing; otherwise neither side is closed.
    reader.close()
    writer.close()
  }
}
