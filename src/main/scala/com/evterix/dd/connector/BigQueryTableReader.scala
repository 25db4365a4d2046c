/*
 * Runs a query as soon as the reader is built and then streams the result rows. It inserts a query
 * job, polls it once a second until its state is "DONE", and throws if the finished job reports an
 * error. It then loads the first page of the job's destination table. Each `read` returns one row
 * as strings and fetches the next page by its token when the current page runs out.
 */
package com.evterix.dd.connector

import com.google.api.client.util.Data
import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.Job
import com.google.api.services.bigquery.model.JobConfiguration
import com.google.api.services.bigquery.model.JobConfigurationQuery
import com.google.api.services.bigquery.model.TableCell
import com.google.api.services.bigquery.model.TableDataList
import org.apache.log4j.Logger
import java.util.{ Iterator => JIterator, List => JList }
import collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import com.google.api.services.bigquery.model.TableRow

class BigQueryTableReader(
  val projectId: String,
  val queryString: String)(implicit val bigQuery: Bigquery) extends TableReader {

  @transient lazy val log = Logger.getLogger(this.getClass.getCanonicalName)

  val job = new Job
  val jobConfig = new JobConfiguration
  val queryConfig = new JobConfigurationQuery

  jobConfig.setQuery(queryConfig)
  job.setConfiguration(jobConfig)
  queryConfig.setQuery(queryString)

  /**
   * Executing the insert here means construction itself starts the query. `getPage` later reads
   * the destination table from this response's configuration.
   */
  val insert = bigQuery.jobs.insert(projectId, job).execute()
  val jobReference = insert.getJobReference()

  // Wait until the query job has finished
  var poll = true
  // The loop has no time limit and ends only on the exact state "DONE". A failed job raises
  // IllegalStateException from the constructor.
  while (poll) {
    val pollJob = bigQuery.jobs.get(projectId, jobReference.getJobId()).execute()
    val state = pollJob.getStatus().getState()
    if (state == "DONE") {
      poll = false
      val errorResult = pollJob.getStatus().getErrorResult()
      if (errorResult != null) {
        throw new IllegalStateException("Query job failed: " + errorResult.getMessage())
      }
    } else {
      Thread.sleep(1000)
    }
  }

  var tableDataList: TableDataList = null
  var rows: JList[TableRow] = null
  var rowsIterator: JIterator[TableRow] = null

  /**
   * This is set only when a later page has a token but no rows. After that, every `read` throws
   * instead of returning None.
   */
  var prohibitReuse = false
  var nRows: Long = 0

  tableDataList = getPage()
  rows = tableDataList.getRows()
  // Null rows means the first page came back empty, so the iterator stays null and read gives None.
  rowsIterator = if (rows == null) null else rows.iterator()

  def read: Option[Array[String]] = {
    if (prohibitReuse) {
      throw new IllegalStateException("Reuse of the object is not supported. Please create new one.")
    }

    if (rowsIterator == null) {
      return None
    }

    // When the page is used up, a null token ends the stream with None. Otherwise the next page is
    // loaded and reading goes on from it.
    if (!rowsIterator.hasNext()) {
      log.info("Lines read: " + nRows)

      val pageToken = tableDataList.getPageToken()
      if (pageToken == null) {
        return None
      }

      tableDataList = getPage(pageToken)
      rows = tableDataList.getRows
      if (rows == null) {
        prohibitReuse = true
        return None
      }
      rowsIterator = rows.iterator()
    }

    val row = rowsIterator.next()
    val values = ArrayBuffer.empty[String]
    // `Data.isNull` catches the client library's null placeholder values, and every null is
    // written as "". For example, cells "a" and null give Array("a", "").
    for (cell: TableCell <- row.getF) {
      var value = cell.getV
      if (Data.isNull(value)) {
        value = null
      }

      values += (if (value == null) "" else value.toString)
    }

    nRows += 1
    Some(values.toArray)
  }

  /**
   * With the default null token, this asks for the first page.
   */
  def getPage(pageToken: String = null) = {
    bigQuery.tabledata.list(
      projectId,
      insert.getConfiguration.getQuery.getDestinationTable.getDatasetId,
      insert.getConfiguration.getQuery.getDestinationTable.getTableId)
      .setPageToken(pageToken)
      .execute()
  }

  def close(): Unit = {
  }

}
