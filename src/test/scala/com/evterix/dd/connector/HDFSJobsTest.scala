/*
 * Checks the HDFS helpers against the shared MiniHdfs cluster: file search, multipart line and CSV
 * reading, writers, key readers, and sparse matrix files. Each test works in its own directory
 * from dir, which is emptied first, so tests do not see each other's files.
 */
package com.evterix.dd.connector

import java.io.{ByteArrayOutputStream, FileNotFoundException}
import org.apache.hadoop.fs.FileAlreadyExistsException
import org.junit.Assert._
import org.junit.Test
import MiniHdfs._

class HDFSJobsTest {

  /**
   * Passes only when block throws IllegalArgumentException. If the block finishes, fail throws an
   * AssertionError, which the catch does not match, so the test fails.
   */
  private def assertRejects(block: => Any): Unit =
    try { block; fail("expected IllegalArgumentException") } catch { case _: IllegalArgumentException => }

  @Test def searcherFindsNonEmptyFilesByPatternAndDepth(): Unit = {
    val d = dir("search")
    // empty.csv matches the pattern but has no bytes, and sub/c.csv is one level down. Both are
    // expected only where the assertions below list them.
    put(s"$d/a.csv", "1\n"); put(s"$d/b.txt", "1\n"); put(s"$d/empty.csv", ""); put(s"$d/sub/c.csv", "1\n")
    // Keeps only the base names, sorted, so the checks do not depend on the order of the listing.
    val names = (s: HDFSFileSearcher) => s.files.map(_.split("/").last).sorted.toList
    assertEquals(List("a.csv"), names(HDFSFileSearcher(d, ".*\\.csv")))
    assertEquals(List("a.csv", "c.csv"), names(HDFSFileSearcher(d, ".*\\.csv", recursive = true)))
    // A pattern that matches no file is expected to throw FileNotFoundException.
    try { HDFSFileSearcher(d, ".*\\.json"); fail() } catch { case _: FileNotFoundException => }
  }

  @Test def lineReaderReadsPartsInOrderSkippingEmptyOnes(): Unit = {
    val d = dir("lines")
    // Two empty parts in a row check that more than one empty part in sequence is skipped.
    val parts = Array(put(s"$d/p0", "a\nb\n"), put(s"$d/p1", ""), put(s"$d/p2", ""), put(s"$d/p3", "c\n"))
    assertEquals(List("a", "b", "c"), new HDFSMultipartFileLineReader(parts).toList)
  }

  @Test def tableReaderParsesCsvAndRejectsBadLines(): Unit = {
    val d = dir("table")
    val parts = Array(put(s"$d/p0", "\"x,y\",1\n"), put(s"$d/p1", "z,2\n"))
    // The quoted field "x,y" stays one cell, and the quotes are removed.
    assertEquals(List(List("x,y", "1"), List("z", "2")), new HDFSMultipartFileTableReader(parts).map(_.toList).toList)
    // The whitespace-only second line must be rejected, and toList drives reading up to it.
    assertRejects(new HDFSMultipartFileTableReader(Array(put(s"$d/blank", "a,1\n \n"))).toList)
    // The second row has 3 fields while the first has 2, and it must be rejected.
    assertRejects(new HDFSMultipartFileTableReader(Array(put(s"$d/width", "a,1\nb,2,3\n"))).toList)
  }

  @Test def writersAndPipeCopyRows(): Unit = {
    val d = dir("write")
    val lines = new HDFSFileLineWriter(s"$d/lines")
    lines.write("one"); lines.close()
    assertEquals("one\n", get(s"$d/lines"))
    // Without overwrite, opening an existing path throws FileAlreadyExistsException.
    try { new HDFSFileLineWriter(s"$d/lines"); fail() } catch { case _: FileAlreadyExistsException => }

    // overwrite = true lets the pipe replace "one\n" with the copied rows.
    new TablePipe(new HDFSMultipartFileTableReader(Array(put(s"$d/in", "a,1\nb,2\n"))),
      new HDFSFileTableWriter(s"$d/lines", overwrite = true)).readWrite()
    assertEquals("a,1\nb,2\n", get(s"$d/lines"))

    val screen = new ByteArrayOutputStream
    // Console.withOut captures what the writer prints, so the row text can be compared.
    Console.withOut(screen)(new ScreenTableWriter().writeRow("a", 1))
    assertEquals("a,1\n", screen.toString)
  }

  @Test def keyReadersCollectKeysMapsAndMultiMaps(): Unit = {
    val d = dir("keys")
    val files = Array(put(s"$d/p0", "1,a\n1,b\n"), put(s"$d/p1", "2,c\n"))
    assertEquals(Set("1", "2"), new HDFSMultipartFilesKeyReader(files).read)
    // Reads the HDFS open-operation counter from Hadoop's global storage statistics.
    val opens = () => org.apache.hadoop.fs.FileSystem.getGlobalStorageStatistics.get("DFSOpsCountStatistics").getLong("op_open").longValue
    val before = opens()
    val keys = new HDFSMultipartFilesKeyReader(files); keys.read; keys.close()
    // With 2 parts, read then close must add exactly 2 opens, so close does not reopen anything.
    assertEquals("read then close opens each part once", before + files.length, opens())
    // Key "1" appears with "a" and then "b". The expected "b" shows that the later pair wins, and
    // the converter turns the keys into Int.
    assertEquals(Map(1 -> "b", 2 -> "c"),
      new HDFSMultipartFilesKeyValueReader[Int, String](files, keyConverter = new IntStringConverter).read)
    assertEquals(Map("1" -> Set("a", "b"), "2" -> Set("c")), new HDFSMultipartFilesKeyMultiValueReader(files).read)

    // A line holding a key but no value.
    val noValue = Array(put(s"$d/bad", "1\n"))
    assertRejects(new HDFSMultipartFilesKeyValueReader[String, String](noValue).read)
    assertRejects(new HDFSMultipartFilesKeyMultiValueReader(noValue).read)
  }

  @Test def sparseMatrixRoundTripsAndFlattens(): Unit = {
    val d = dir("matrix")
    val writer = new HDFSSparseMatrixFileWriter[String, String](s"$d/part-0", overwrite = false)
    writer.writeLine(SparseMatrixRow("u1", Array("i1" -> 1.0, "i2" -> 2.0), DefaultIndexedDatasetWriteSchema))
    writer.writeLine(SparseMatrixRow("u2", Array("i3" -> 3.0), DefaultIndexedDatasetWriteSchema))
    writer.close()
    // Each row is written as the row key, a tab, then item:score pairs separated by spaces.
    assertEquals("u1\ti1:1.0 i2:2.0\nu2\ti3:3.0\n", get(s"$d/part-0"))

    val rows = scala.collection.mutable.ArrayBuffer[String]()
    new HDFSMultipartFileSparseMatrixReader[String, String](Array(s"$d/part-0"))
      .foreachRow(row => rows += row.removeElements((item, _) => item == "i1").toString)
    assertEquals(List("u1\ti2:2.0", "u2\ti3:3.0"), rows.toList)

    FlattenSparseMatrixFile.flatten(HDFSFileSearcher(d, "part-.*"), s"$d/flat.csv")
    // After a header line, each matrix element becomes one line of user, item, and score.
    assertEquals("user,item,score\nu1,i1,1.0\nu1,i2,2.0\nu2,i3,3.0\n", get(s"$d/flat.csv"))
  }
}
