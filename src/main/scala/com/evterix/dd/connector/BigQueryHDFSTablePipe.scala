/*
 * Copies query results or table rows between BigQuery and HDFS by pairing a reader with a writer
 * in a TablePipe subclass and calling its readWrite once. One entry point runs a query in a
 * project and writes the result rows to an HDFS file, replacing any existing file. The other reads
 * every file found by an HDFSFileSearcher as one table and loads it into a BigQuery table.
 */
package com.evterix.dd.connector

import com.google.api.services.bigquery.Bigquery
import org.apache.hadoop.fs.FileSystem
import org.apache.log4j.Logger

class BigQueryToHDFSTablePipe(reader: BigQueryTableReader, writer: HDFSFileTableWriter)
  extends TablePipe(reader, writer) {
}

class HDFSToBigQueryTablePipe(reader: HDFSMultipartFileTableReader, writer: BigQueryTableWriter)
  extends TablePipe(reader, writer) {
}

object BigQueryHDFSTablePipe {

  @transient lazy val log = Logger.getLogger(this.getClass.getCanonicalName)

  def readWrite(projectId: String, queryString: String, outputFileName: String)
    (implicit bigQuery: Bigquery, fs: FileSystem): Unit = {
    log.debug(s"BigQuery project = $projectId, query = $queryString, output file = $outputFileName")
    val tableReader = new BigQueryTableReader(projectId, queryString)
    // overwrite = true makes the HDFS create replace an existing output file instead of failing on
    // it.
    val tableWriter = new HDFSFileTableWriter(outputFileName, overwrite = true)
    val tablePipe = new BigQueryToHDFSTablePipe(tableReader, tableWriter)
    tablePipe.readWrite()
  }

  /**
   * Loads the CSV rows of inputFiles into outputTable ("dataset.table") in projectId.
   */
  def readWrite(inputFiles: HDFSFileSearcher, projectId: String, outputTable: String)
    (implicit bigQuery: Bigquery, fs: FileSystem): Unit = {
    // inputFiles.files is never empty here, because the searcher throws at construction when it
    // finds nothing.
    log.debug(s"Input files = ${inputFiles.files.mkString(",")}, BigQuery project = $projectId, output table = $outputTable")
    val tableReader = new HDFSMultipartFileTableReader(inputFiles.files)
    val tableWriter = new BigQueryTableWriter(projectId, outputTable)
    val tablePipe = new HDFSToBigQueryTablePipe(tableReader, tableWriter)
    tablePipe.readWrite()
  }
}
