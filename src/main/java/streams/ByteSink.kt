/*
 * OutputStream that keeps no data: every write overload drops its bytes, and kind only selects the
 * toString text and whether array ranges go to DrawableUtil.checkPositionIndexes.
 */
package streams

import app.util3.DrawableUtil
import java.io.OutputStream

internal class ByteSink(@JvmField val kind: Int) : OutputStream() {

    override fun toString(): String = when (kind) {
        NULL -> "ByteStreams.nullOutputStream()"
        else -> super.toString()
    }

    // Single bytes are discarded for every kind.
    override fun write(b: Int) {
    }

    /**
     * Other kinds reach the three-argument write through super, which also drops the bytes.
     */
    override fun write(b: ByteArray) {
        when (kind) {
            NULL -> Unit
            else -> super.write(b)
        }
    }

    override fun write(bytes: ByteArray, off: Int, len: Int) {
        when (kind) {
            NULL -> DrawableUtil.checkPositionIndexes(off, off + len, bytes.size)
            else -> Unit
        }
    }

    private companion object {
        const val NULL = 0
    }
}
