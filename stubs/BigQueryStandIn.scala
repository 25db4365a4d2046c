/*
 * Stand-in for the Google BigQuery REST service (v2), for the tests and the README example only.
 * A small HTTP server on 127.0.0.1 that answers the REST calls the library makes through the real
 * Bigquery client; their SQL runs in H2 in memory, where a dataset is an H2 schema.
 */
package com.evterix.dd.connector

import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.json.GenericJson
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.Data
import com.google.api.services.bigquery.model._
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{DriverManager, ResultSet, SQLException}
import java.util.zip.GZIPInputStream
import scala.collection.JavaConverters._
import scala.collection.mutable

/** Serves at most pageSize rows a page from tabledata.list. */
class BigQueryStandIn(pageSize: Int = 1000) {
  private val json = GsonFactory.getDefaultInstance
  private val db = DriverManager.getConnection("jdbc:h2:mem:")
  private val jobs = mutable.Map[String, Job]()
  // A query job's result set, kept as the destination table named by the job's id.
  private val results = mutable.Map[String, Vector[TableRow]]()

  private val JobPath = "/bigquery/v2/projects/([^/]+)/jobs(?:/([^/]+))?".r
  private val TablePath = "/bigquery/v2/projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)(/data|/insertAll)?".r

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/bigquery/v2/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      val (status, reply) = try { (200, route(exchange)) } catch {
        case e: Exception =>
          (400, new GenericJson().set("error", new GoogleJsonError().set("code", 400).set("message", String.valueOf(e.getMessage))))
      }
      val bytes = json.toString(reply).getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    }
  })
  server.start()

  val rootUrl = s"http://127.0.0.1:${server.getAddress.getPort}/"

  def stop(): Unit = {
    server.stop(0)
    db.close()
  }

  private def route(exchange: HttpExchange): AnyRef = exchange.getRequestURI.getPath match {
    case JobPath(project, null) => insertJob(project, read(exchange, classOf[Job]))
    case JobPath(_, jobId) => jobs(jobId)
    case TablePath(_, _, table, "/data") => listRows(table, pageToken(exchange))
    case TablePath(_, dataset, table, null) => getTable(dataset, table)
    case TablePath(_, dataset, table, "/insertAll") =>
      insertAll(dataset, table, read(exchange, classOf[TableDataInsertAllRequest]))
  }

  private def read[T](exchange: HttpExchange, kind: Class[T]): T = {
    val body = exchange.getRequestBody
    val gzip = "gzip" == exchange.getRequestHeaders.getFirst("Content-Encoding")
    json.fromInputStream(if (gzip) new GZIPInputStream(body) else body, UTF_8, kind)
  }

  private def pageToken(exchange: HttpExchange): Int =
    Option(exchange.getRequestURI.getQuery).toSeq.flatMap(_.split("&"))
      .collectFirst { case p if p.startsWith("pageToken=") => p.stripPrefix("pageToken=").toInt }.getOrElse(0)

  /** Runs the query at once; a statement with no result set leaves an empty destination table. */
  private def insertJob(project: String, job: Job): Job = {
    val statement = db.createStatement()
    val rows = try {
      if (statement.execute(job.getConfiguration.getQuery.getQuery)) tableRows(statement.getResultSet) else Vector()
    } finally statement.close()
    val jobId = "job_" + (jobs.size + 1)
    results(jobId) = rows
    job.getConfiguration.getQuery.setDestinationTable(
      new TableReference().setProjectId(project).setDatasetId("_results").setTableId(jobId))
    job.setJobReference(new JobReference().setProjectId(project).setJobId(jobId))
      .setStatus(new JobStatus().setState("DONE"))
    jobs(jobId) = job
    job
  }

  private def tableRows(resultSet: ResultSet): Vector[TableRow] = {
    val columns = 1 to resultSet.getMetaData.getColumnCount
    Iterator.continually(resultSet.next()).takeWhile(identity).map { _ =>
      new TableRow().setF(columns.map(i =>
        new TableCell().setV(Option(resultSet.getString(i)).getOrElse(Data.NULL_STRING))).asJava)
    }.toVector
  }

  private def listRows(table: String, start: Int): TableDataList = {
    val rows = results(table)
    val page = new TableDataList().setTotalRows(rows.size.toLong)
    // Like BigQuery, a page with no rows leaves "rows" out.
    if (rows.size > start) page.setRows(rows.slice(start, start + pageSize).asJava)
    if (rows.size > start + pageSize) page.setPageToken((start + pageSize).toString)
    page
  }

  /** The table's fields, in order, from H2's column metadata. */
  private def getTable(dataset: String, table: String): Table = {
    val statement = db.createStatement()
    try {
      val columns = statement.executeQuery(s"SELECT * FROM $dataset.$table WHERE 1 = 0").getMetaData
      new Table().setSchema(new TableSchema().setFields((1 to columns.getColumnCount).map(i =>
        new TableFieldSchema().setName(columns.getColumnName(i)).setType(columns.getColumnTypeName(i))).asJava))
    } finally statement.close()
  }

  /** Inserts each row on its own; a row that H2 refuses comes back as an insert error. */
  private def insertAll(dataset: String, table: String, request: TableDataInsertAllRequest) = {
    val errors = request.getRows.asScala.zipWithIndex.flatMap { case (row, index) =>
      val cells = row.getJson.asScala.toSeq
      val insert = db.prepareStatement(
        s"INSERT INTO $dataset.$table (${cells.map(_._1).mkString(", ")}) VALUES (${cells.map(_ => "?").mkString(", ")})")
      try {
        for (((_, value), i) <- cells.zipWithIndex) insert.setObject(i + 1, value)
        insert.executeUpdate()
        None
      } catch {
        case e: SQLException => Some(new TableDataInsertAllResponse.InsertErrors().setIndex(index.toLong)
          .setErrors(Seq(new ErrorProto().setReason("invalid").setMessage(e.getMessage)).asJava))
      } finally insert.close()
    }
    new TableDataInsertAllResponse().setInsertErrors(errors.asJava)
  }
}
