package com.evterix.dd.connector

trait LineReader[T] extends Traversable[T] with Iterable[T] {

  def read: Option[T]
  
  def close()

  // Reads one line ahead so that hasNext can tell whether another line exists
  override def iterator : Iterator[T] = 
    new Iterator[T] {

      // Reads at creation, so every call to iterator consumes a line from the same underlying
      // reader.
      private var lineOption : Option[T] = read 
      
      def hasNext() = lineOption != None 
      
      def next() : T = {
        lineOption match {
          case Some(line) => { 
            lineOption = read
            return line
          } 
          case None => throw new NoSuchElementException()
        }
      }
    }
}
