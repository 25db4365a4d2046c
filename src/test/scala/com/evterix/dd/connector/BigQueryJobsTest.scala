/*
 * Runs BigQueryTableReader and both directions of BigQueryHDFSTablePipe against the local
 * BigQueryStandIn server, with the MiniHdfs cluster for files. Each test gets a fresh server that
 * is stopped afterwards.
 */
package com.evterix.dd.connector

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.bigquery.Bigquery
import org.junit.Assert._
import org.junit.{After, Test}
import MiniHdfs._

class BigQueryJobsTest {
  /**
   * A page size of 2 splits a three-row result into pages of 2 and 1, so the reader must follow
   * the page token to return all rows.
   */
  val standIn = new BigQueryStandIn(pageSize = 2)
  /**
   * Null means no request initializer, so no credentials are attached. The root URL sends every
   * call to the local server.
   */
  implicit val bigQuery: Bigquery = new Bigquery.Builder(new NetHttpTransport, GsonFactory.getDefaultInstance, null)
    .setRootUrl(standIn.rootUrl).build()

  @After def stop(): Unit = standIn.stop()

  /**
   * Each row becomes a list of cell strings.
   */
  private def query(sql: String) = new BigQueryTableReader("project", sql).map(_.toList).toList

  @Test def readerReturnsEveryPageInOrder(): Unit = {
    // The SQL NULL in row 2 is expected back as an empty string.
    assertEquals(List(List("1", "a"), List("2", ""), List("3", "c")), query("VALUES (1, 'a'), (2, NULL), (3, 'c')"))
  }

  @Test def pipeWritesQueryRowsToHdfs(): Unit = {
    val out = put(dir("query") + "/out", "old\n")
    // The target starts as "old\n", so the later equality check shows the file is replaced, not
    // appended to.
    BigQueryHDFSTablePipe.readWrite("project", "VALUES (1, 'a'), (2, 'b'), (3, 'c')", out)
    assertEquals("1,a\n2,b\n3,c\n", get(out))
    // A query with no rows must leave an empty file.
    BigQueryHDFSTablePipe.readWrite("project", "SELECT 1 WHERE 1 = 0", out)
    assertEquals("", get(out))
    // The server answers bad SQL with status 400, which the client raises as
    // GoogleJsonResponseException.
    try { BigQueryHDFSTablePipe.readWrite("project", "SELECT nothing", out); fail() }
    catch { case _: GoogleJsonResponseException => }
  }

  @Test def pipeLoadsHdfsFilesIntoTable(): Unit = {
    val d = dir("load")
    // The quoted "c,d" has to load as one value, not two.
    put(s"$d/part-0", "1,a\n2,b\n"); put(s"$d/part-1", "3,\"c,d\"\n")
    // Statements without a result set also go through the reader, which creates the schema and the
    // table.
    query("CREATE SCHEMA ds"); query("CREATE TABLE ds.t (id INT, name VARCHAR)")
    BigQueryHDFSTablePipe.readWrite(HDFSFileSearcher(d, "part-.*"), "project", "ds.t")
    assertEquals(List(List("1", "a"), List("2", "b"), List("3", "c,d")), query("SELECT id, name FROM ds.t ORDER BY id"))
    // "x" cannot go into the INT column id, so the insert error must surface as an IOException.
    put(s"$d/part-1", "x,e\n")
    try { BigQueryHDFSTablePipe.readWrite(HDFSFileSearcher(d, "part-1"), "project", "ds.t"); fail() }
    catch { case _: java.io.IOException => }
  }
}
