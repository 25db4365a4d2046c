/*
 * Buffers rows in memory and sends them to one BigQuery table in a single insertAll call when
 * close is called. The constructor fetches the table's schema once, so the column names are known
 * before the first writeRow. Each writeRow turns its values into a JSON row keyed by those names.
 * close then reports any rejected row as an IOException.
 */
package com.evterix.dd.connector

import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.TableDataInsertAllRequest
import com.google.api.services.bigquery.model.TableRow
import java.io.IOException
import collection.JavaConversions._

/**
 * Writes rows into outputTable, given as "dataset.table". Each row's values go to the table's
 * columns by position, and all rows are sent on close.
 */
class BigQueryTableWriter(
  val projectId: String,
  val outputTable: String)(implicit val bigQuery: Bigquery) extends TableWriter {

  /**
   * The pattern needs exactly one dot. "ds.t" gives dataset "ds" and table "t", while "t" or
   * "a.b.c" throws a MatchError while the object is being built.
   */
  val Array(datasetId, tableId) = outputTable.split("\\.")
  val columnNames = bigQuery.tables.get(projectId, datasetId, tableId).execute().getSchema.getFields.map(_.getName)
  val rows = new java.util.ArrayList[TableDataInsertAllRequest.Rows]

  def writeRow(value: Any*): Unit = {
    val row = new TableRow
    // zip stops at the shorter side. With columns (id, name), writeRow(1) sets only id, and
    // writeRow(1, "a", "x") drops "x".
    for ((name, cell) <- columnNames.zip(value)) row.set(name, cell)
    rows.add(new TableDataInsertAllRequest.Rows().setJson(row))
  }

  def close(): Unit = {
    val request = new TableDataInsertAllRequest().setRows(rows)
    val insertErrors = bigQuery.tabledata.insertAll(projectId, datasetId, tableId, request).execute().getInsertErrors
    // A null or empty error list means every buffered row was accepted.
    if (insertErrors != null && insertErrors.nonEmpty) {
      throw new IOException(s"Rows rejected by $outputTable: $insertErrors")
    }
  }
}
