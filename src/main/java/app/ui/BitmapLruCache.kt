package app.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Memory cache of decoded artwork. The limit is in bytes: each entry counts its bitmap's byte
 * count, and the least recently used entries go first once the total passes it.
 */
class BitmapLruCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
