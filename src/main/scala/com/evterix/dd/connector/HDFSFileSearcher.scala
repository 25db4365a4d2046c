/*
 * Collects file paths under one or more HDFS paths, keeping files whose names match a regular
 * expression, and throws at construction if none are found. The search runs in the constructor:
 * findFiles fills a buffer for each given path, and the results are concatenated in path order. So
 * any existing instance holds at least one file. The companion's apply overloads only map String,
 * Path and array forms onto the constructor defaults.
 */
package com.evterix.dd.connector

import java.io.FileNotFoundException

import org.apache.hadoop.fs.{FileSystem, Path}

import scala.collection.mutable.ArrayBuffer

/* HDFS file searcher
@param path the directories to be search
@param filePattern regular expression to filter file name
@param recursive find in sub directory or not
 */
class HDFSFileSearcher(path: Array[String], filePattern: String = ".*", recursive: Boolean = false)(implicit val fs: FileSystem) {
  /* looking for files
  @return the ArrayBuffer of found non-empty files
   */
  def findFiles(dir: String, filePattern: String = ".*", files: ArrayBuffer[String] = ArrayBuffer[String]()): ArrayBuffer[String] = {
    var f = files
    // A path that does not exist makes getFileStatus throw FileNotFoundException.
    val seed = fs.getFileStatus(new Path(dir))
    if (seed.isDirectory) {
      val fileStatuses = fs.listStatus(new Path(dir))
      for (fileStatus <- fileStatuses) {
        // String.matches needs the whole name to match, so "part" rejects "part-00000" while
        // "part.*" accepts it; matching files of length zero are skipped.
        if (fileStatus.getPath.getName.matches(filePattern) && !fileStatus.isDirectory) {
          if (fileStatus.getLen != 0)
            f += fileStatus.getPath.toUri.toString
        } else if (fileStatus.isDirectory && recursive) {
          // Subdirectories are entered only when recursive is set, whatever their names; the same
          // buffer is passed down and returned, so results accumulate in listing order.
          f = findFiles(fileStatus.getPath.toString, filePattern, f)
        }
      }
    } else {
      // A path that is itself a file is added as given, even if empty or not matching the pattern.
      f += dir
    }
    return f
  }

  /**
   * An empty path array makes reduce throw UnsupportedOperationException before the not-found
   * check below.
   */
  val files: Array[String] = path.map(p => findFiles(p, filePattern)).reduce(_ ++ _).toArray

  val exist = files.length > 0

  if (!exist) {
    throw new FileNotFoundException(s"Files not found from '${fs.getUri}' with dirs '${path.mkString(",")}' and pattern '$filePattern'")
  }
}

object HDFSFileSearcher  {
  def apply(path: Array[String], filePattern: String, recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(path, filePattern, recursive)

  def apply(path: Array[String], filePattern: String)
           (implicit fs: FileSystem) = new HDFSFileSearcher(path, filePattern)

  def apply(path: String, filePattern: String, recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path), filePattern, recursive)

  def apply(path: String, filePattern: String)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path), filePattern)

  def apply(path: Array[String])
           (implicit fs: FileSystem) = new HDFSFileSearcher(path)

  def apply(path: String)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path))

  def apply(path: Array[String], recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(path, recursive = recursive)

  def apply(path: String, recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path), recursive = recursive)

  def apply(path: Path)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path.toString))

  def apply(path: Path, filePattern: String)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path.toString), filePattern)

  def apply(path: Path, recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path.toString), recursive = recursive)

  def apply(path: Path, filePattern: String, recursive: Boolean)
           (implicit fs: FileSystem) = new HDFSFileSearcher(Array[String](path.toString), filePattern, recursive)
}
