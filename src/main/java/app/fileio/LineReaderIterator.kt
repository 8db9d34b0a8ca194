/*
 * Iterates the lines of the BufferedReader held as a MultiSourceIterable's source, reading one
 * line ahead so hasNext can answer without consuming it.
 */
package app.fileio

import java.io.BufferedReader
import java.util.NoSuchElementException

internal class LineReaderIterator (val source : MultiSourceIterable ) : Iterator<String> {
      var endReached: Boolean = false;
    var nextLine: String?=null

    override  fun hasNext(): Boolean {
               // Reads only when no line is buffered, and endReached stops any further reads after
               // the first null.
               if (nextLine==null&&!endReached) {
                val l=( source.source as BufferedReader).readLine()
                if (l==null) {
                    endReached=true
                    } else {
                      nextLine=l
                    }
                }
            return nextLine!=null
    }

   override  fun next(): String {
      if (!hasNext()) {
            throw NoSuchElementException()
        }
         val line=nextLine
        // Clearing the buffer makes the next hasNext read a fresh line.
        nextLine=null
        return line!!
   }
     }
