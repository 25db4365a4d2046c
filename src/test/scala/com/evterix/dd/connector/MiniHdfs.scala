/*
 * Starts one Hadoop MiniDFSCluster with a single datanode, lazily on first use, with its data
 * under target/minidfs. Tests reach it through the implicit fs. dir, put and get create
 * directories, write UTF-8 files and read them back.
 */
package com.evterix.dd.connector

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hdfs.MiniDFSCluster
import scala.io.Source

/** One MiniDFSCluster for the whole test run, shut down when the JVM exits. */
object MiniHdfs {
  lazy val cluster = {
    val conf = new Configuration
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, "target/minidfs")
    val started = new MiniDFSCluster.Builder(conf).numDataNodes(1).build()
    // The hook stops the cluster when the JVM exits, since no test shuts it down.
    sys.addShutdownHook(started.shutdown())
    started
  }

  implicit lazy val fs: FileSystem = cluster.getFileSystem

  /** A fresh hdfs:// directory for one test. */
  def dir(name: String): String = {
    val path = new Path(fs.getUri.toString + "/" + name)
    // The recursive delete removes files left by an earlier test or run under the same name.
    fs.delete(path, true)
    fs.mkdirs(path)
    path.toString
  }

  def put(file: String, text: String): String = {
    // Overwrite is on, so put replaces content. It returns the path, so calls can fill arrays
    // inline.
    val out = fs.create(new Path(file), true)
    out.write(text.getBytes("UTF-8"))
    out.close()
    file
  }

  def get(file: String): String = {
    val in = Source.fromInputStream(fs.open(new Path(file)), "UTF-8")
    try in.mkString finally in.close()
  }
}
