package com.evterix.dd.connector

import org.apache.hadoop.fs.FileSystem

/** Reads one row at a time from the (rowID, columnID, value) tuples of a sparse matrix.
 */
trait SparseMatrixReader[R,C] {

  def readRow: SparseMatrixRow[R,C]

  def foreachRow[U](f: (SparseMatrixRow[R,C]) => U): Unit = {
    var row = readRow
    // A null row marks the end of input, so readRow must return null, never an empty row, once
    // lines run out.
    while (row != null) {
      f(row)
      row = readRow
    }
  }

}

/** Represent a row in a sparse matrix
  *
  * @param rowKey Key for this row
  * @param elements A row element is a tuple of 2 values, i.e. element key and element value. Serialization to storage should
  *                 conform to schema("elementDelim") and schema("columnIdStrengthDelim").
  * @param schema Describe how to serialize this row to storage
  */
case class SparseMatrixRow[R,C] (val rowKey: R, val elements: Array[(C,Double)], val schema: Schema) {

  require(rowKey!=null)
  require(elements!=null)
  require(schema!=null)

  def foreach[U](f: ((C,Double)) => U): Unit = {
    elements.foreach(f)
  }

  def removeElements(elementFilter: (C,Double) => Boolean): SparseMatrixRow[R,C] = {
    // Elements for which elementFilter is true are dropped; a new row is returned and this one is
    // left as is.
    val filteredElements = elements.filterNot({case (columnKey, value) => elementFilter(columnKey, value)})
    SparseMatrixRow(rowKey, filteredElements, schema)
  }

  //------------------------------------------------------------------------------------------------------------------------
  // String serialization while retaining information about where to put the row key
  //
  // Parameters:
  //   1. rowKeyDelim: separator for tokens in a row (defined in Schema)
  //   2. elementDelim: separator for elements of a row (defined in Schema)
  //   3. columnIdStrengthDelim: separator between a column ID and its value strength (defined in Schema)
  //
  // Example Input:
  //   1. rowKeyDelim = :
  //   2. elementDelim =  +
  //   3. columnIdStrengthDelim = |
  //   4. rowID = abcxyz
  //   5. column1ID = aaa
  //   6. column1Value = 1.0
  //   7. column2ID = bbb
  //   8. column2Value = 2.0
  //
  // Example Output:
  //   abcxyz:aaa|1.0+bbb|2.0

  override def toString(): String = {
    // An empty row is written as the bare key with no delimiter; parsing "abcxyz" back gives the
    // same key and no elements.
    if (elements.length>0) {
      rowKey + schema("rowKeyDelim").asInstanceOf[String] + elements.map({ case (columnKey, value) => columnKey + schema("columnIdStrengthDelim").asInstanceOf[String] + value }).mkString(schema("elementDelim").asInstanceOf[String])
    } else {
      rowKey.toString()
    }
  }

}

object SparseMatrixRow {

  def apply[R,C](line: String, schema: Schema, rowConverter: StringConverter[R], columnConverter: StringConverter[C]): SparseMatrixRow[R,C] = {
    require(schema!=null)

    // Null parses to null, which readRow and foreachRow treat as end of input.
    if (line==null) {
      return null
    }

    // Only the first two tokens are used: row(0) is the key and row(1) holds all elements. A line
    // with no text after the key delimiter yields one token, so the row parses with no elements.
    val row = line.split(schema("rowKeyDelim").asInstanceOf[String])
    val rowKey = rowConverter.read(row(0))

    val elements = if (row.length>1) row(1).split(schema("elementDelim").asInstanceOf[String]).map( element => {
      val elementArray = element.split(schema("columnIdStrengthDelim").asInstanceOf[String])

      val columnKey = columnConverter.read(elementArray(0))
      // A malformed element (missing strength delimiter or non-numeric value) throws here and
      // aborts the whole read.
      val value = elementArray(1).toDouble

      (columnKey, value)
    }) else Array[(C,Double)]()

    new SparseMatrixRow(rowKey, elements, schema)
  }

}

/** Read from a DRM text file, presumably from HDFS.
  *
  * @param files List of file names to read
  * @param schema Governs the format of the text file
  * @param rowConverter Convert a String row key into a custom type. See `StringConverter`
  * @param columnConverter Convert a String column key into a custom type. See `StringConverter`
 */
class HDFSMultipartFileSparseMatrixReader[R,C] (
  val files: Array[String],
  val schema: Schema = DefaultIndexedDatasetReadSchema,
  val rowConverter: StringConverter[R] = new IdentityStringConverter(),
  val columnConverter: StringConverter[C] = new IdentityStringConverter()
)(implicit val fs: FileSystem)
  extends HDFSMultipartFileLineReader(files) with SparseMatrixReader[R,C] {

  override def readRow: SparseMatrixRow[R,C] = {
    val line = read
    line match {
      case Some(text) => SparseMatrixRow[R,C](text, schema, rowConverter, columnConverter)
      case None => null
    }
  }

}

/** Write to a DRM text file, presumably on HDFS.
 * 
 * @param files Name of file to write to
 * @param schema Governs the format of the text file
 */
class HDFSSparseMatrixFileWriter[R,C](
 val files: String,
 overwrite: Boolean,
 val schema: Schema = DefaultIndexedDatasetWriteSchema
)(implicit val fs: FileSystem)
  extends HDFSFileLineWriter(files, overwrite) with SparseMatrixWriter[R,C] {

  override def writeLine(row: SparseMatrixRow[R,C]): Unit = write(row.toString)

}

object SparseMatrixFileFlatter {
  
  def flatten[R,C](input: SparseMatrixReader[R,C], output: TableWriter, header: Array[String] = Array())(implicit fs: FileSystem): Unit = {
    if(header != null && header.nonEmpty) {
      output.writeRow(header: _*)
    }
    
    input.foreachRow(row => {
      row.foreach({ case (columnKey, value) => {
        // Each element becomes one output row (rowKey, columnKey, value); rows with no elements
        // write nothing.
        output.writeRow(row.rowKey, columnKey, value)
      }})
    })
    
    // Output is closed after the last row, so the caller must not write to it again; input is left
    // open.
    output.close()
  }
}


trait SparseMatrixWriter[R,C] {

  def writeLine(row: SparseMatrixRow[R,C]): Unit
  def close(): Unit

}
