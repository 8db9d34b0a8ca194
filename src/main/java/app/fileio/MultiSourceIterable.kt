/*
 * Wraps differently shaped sources as one Sequence, choosing the iterator by kind each time
 * iterator() is called.
 */
package app.fileio

import android.view.ViewGroup

import androidx.core.view.iterator
import app.util.CommonUtils

// kind selects how source is turned into an iterator
internal class MultiSourceIterable(val kind: Int, val source: Any? ) : Sequence<Any?>
{



    constructor(arg: Function2<*, *, *>) : this(2,
        arg
    )
    override  fun iterator(): Iterator<Any?> {
    when(kind) {
         0->{
        return LineReaderIterator(this)
        }
        1->{val viewGroup=(source as ViewGroup)
                return   viewGroup.iterator()}
        2->{@Suppress("UNCHECKED_CAST") val block=(source as suspend SequenceScope<Any?>.() -> Unit)
            return  CommonUtils.createSequenceIterator(block)}
        3->{
            // The same stored iterator is returned on every call, so this sequence can be walked
            // only once.
            return source as Iterator<Any?>}
        4->{
                return (source as Array<*>).iterator()}
          else->{
          // Other kinds expect an Iterable; a mismatched source throws ClassCastException.
          return (source as Iterable<Any?>).iterator()}
  }
  }
    }
