/*
 * Reads the searched sparse-matrix files as one stream and passes it, a replacing HDFS table
 * writer and a user/item/score header, to SparseMatrixFileFlatter.
 */
package com.evterix.dd.connector

import org.apache.hadoop.fs.FileSystem

object FlattenSparseMatrixFile {
  def flatten(files: HDFSFileSearcher, outputFile: String)(implicit fs: FileSystem): Unit = {
    val header = Array("user", "item", "score")
    val reader = new HDFSMultipartFileSparseMatrixReader(files.files)
    val writer = new HDFSFileTableWriter(outputFile, overwrite = true)
    SparseMatrixFileFlatter.flatten(reader, writer, header)
  }
}
