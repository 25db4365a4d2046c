/*
 * Presents ordered HDFS part files as one line stream: read drains the current reader, then closes
 * it and opens the next, returning None after the last.
 */
package com.evterix.dd.connector

import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import java.io.BufferedReader
import java.io.InputStreamReader

class HDFSMultipartFileLineReader(val multipartFiles: Array[String])(implicit fs: FileSystem) extends LineReader[String] {
  require(multipartFiles != null && multipartFiles.length > 0)

  val path = new Path(multipartFiles(0))
  /**
   * Index of the part file whose reader is open, at most multipartFiles.length - 1.
   */
  var fileIndex = 0
  var reader = new BufferedReader(new InputStreamReader(fs.open(path)))

  override def read: Option[String] = {
    val line = reader.readLine()
    // A null line means the current file is exhausted.
    if (line == null) {
      close()

      // read into the next file (if any)
      if (fileIndex < multipartFiles.length - 1) {
        fileIndex += 1
        val path = new Path(multipartFiles(fileIndex))              
        reader = new BufferedReader(new InputStreamReader(fs.open(path)))
        val lineInNewFile = reader.readLine()
        if (lineInNewFile == null) {
          // empty part file: continue with the following one
          read
        } else {
          Some(lineInNewFile)
        }
      } else {
        None
      }
    } else {
      Some(line)
    }
  }

  /**
   * Closes only the current part file; earlier ones were closed as read advanced.
   */
  override def close() = {
    reader.close()
  }
}
