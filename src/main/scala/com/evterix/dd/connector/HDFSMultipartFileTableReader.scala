/*
 * Reads CSV rows one line at a time from several HDFS files in turn, through
 * HDFSMultipartFileLineReader. Each line is parsed with the default CSV format on its own. The
 * first row fixes the column count for every row after it.
 */
package com.evterix.dd.connector

import org.apache.hadoop.fs.FileSystem

class HDFSMultipartFileTableReader(
    val files: Array[String],
    val schema: Schema = DefaultIndexedDatasetElementReadSchema)(implicit val fs: FileSystem) extends TableReader {

  val reader = new HDFSMultipartFileLineReader(files)

  /**
   * A value of -1 means no row has been parsed yet.
   */
  var numColumns: Int = -1
  var lineNumber: Int = 1

  override def close(): Unit = {
    reader.close
  }

  override def read: Option[Array[String]] = {
    val lineOption = reader.read
    lineOption match {
      case Some(line) =>
        // Blank or whitespace-only lines are rejected, not skipped.
        if (line.trim.isEmpty) throw new IllegalArgumentException("Empty lines not allowed.")
        implicit val format = com.github.tototoshi.csv.defaultCSVFormat
        val rowOption = com.github.tototoshi.csv.CSVParser.parse(
          line,
          format.escapeChar,
          format.delimiter,
          format.quoteChar)
        rowOption match {
          case Some(row) =>
            val columns = row.toArray
            // For example, if the first row has 3 fields, a later 4-field row fails with "3 != 4".
            // `lineNumber` only goes up for accepted rows.
            if (numColumns < 0) numColumns = columns.length
            else if (numColumns != columns.length) {
              throw new IllegalArgumentException(s"Mismatching number of columns ($numColumns != ${columns.length}) on line $lineNumber.")
            }
            lineNumber += 1
            Some(columns)
          case None =>
            throw new IllegalArgumentException(s"Unable to parse line $lineNumber.")
        }
      case None =>
        None
    }
  }
}
