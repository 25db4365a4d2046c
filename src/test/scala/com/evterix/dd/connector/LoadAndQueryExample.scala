package com.evterix.dd.connector

import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.bigquery.Bigquery
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem

/**
 * The README example: loads the *.csv files of DIR (lines user_id,item_id,score, no header) into a
 * BigQuery table, queries each user's item count and total score into the file OUT, and prints OUT.
 * BigQuery is reached at -Dbigquery.rootUrl; without it the stand-in serves on 127.0.0.1.
 */
object LoadAndQueryExample {
  def main(args: Array[String]): Unit = {
    val Array(inputDir, outputFile) = args
    val standIn = if (sys.props.contains("bigquery.rootUrl")) None else Some(new BigQueryStandIn)
    implicit val bigQuery: Bigquery = new Bigquery.Builder(new NetHttpTransport, GsonFactory.getDefaultInstance, null)
      .setRootUrl(sys.props.getOrElse("bigquery.rootUrl", standIn.get.rootUrl)).build()
    implicit val fs: FileSystem = FileSystem.get(new Configuration)
    val projectId = "example"
    try {
      new BigQueryTableReader(projectId, "CREATE SCHEMA example")
      new BigQueryTableReader(projectId, "CREATE TABLE example.scores (user_id VARCHAR, item_id VARCHAR, score DOUBLE)")
      BigQueryHDFSTablePipe.readWrite(HDFSFileSearcher(inputDir, ".*\\.csv"), projectId, "example.scores")
      BigQueryHDFSTablePipe.readWrite(projectId,
        "SELECT user_id, COUNT(*) AS items, SUM(score) AS total FROM example.scores GROUP BY user_id ORDER BY user_id",
        outputFile)
      new TablePipe(new HDFSMultipartFileTableReader(Array(outputFile)), new ScreenTableWriter).readWrite()
    } finally standIn.foreach(_.stop())
  }
}
