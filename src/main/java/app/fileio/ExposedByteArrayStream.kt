/*
 * Returns the stream's internal buffer directly, including spare capacity past the written count.
 */
package app.fileio

import java.io.ByteArrayOutputStream

internal class ExposedByteArrayStream(capacity: Int) : ByteArrayOutputStream(capacity)
{
    fun getDataSlice(): kotlin.ByteArray { val  data: kotlin.ByteArray = this.buf;  return data;}
    }
