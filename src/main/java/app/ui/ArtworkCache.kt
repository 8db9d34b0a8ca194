/*
 * Loads artwork bitmaps, either from files in an artwork folder under the app cache directory or
 * from bundled resources, and keeps the decoded bitmaps in one in-memory cache that both loaders
 * share. Every load first checks that cache, then takes one of two semaphore permits. After it
 * gets a permit it checks cancellation, the closed flag and the cache again, and then decodes on
 * the IO dispatcher. trimCache runs under a mutex and holds both permits, so no load can run while
 * the repository trims the artwork folder. Once closed is set, loads return null.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import java.io.File

class ArtworkCache(private val context: Context) {
    private val memoryCache = BitmapLruCache(4194304)
    private val loadLimiter = Semaphore(MAX_CONCURRENT_LOADS)
    private val lock = Mutex()
    /**
     * Checked on entry, after each busy-wait tick and again after a permit is acquired, so a close
     * cuts off even loads that are already queued.
     */
    @Volatile var closed = false
    /** Set while a player plays: the player screen or the catalogue's live preview. */
    @Volatile var active = false

    suspend fun getArtwork(key: String?): Bitmap? {
        kotlinx.coroutines.currentCoroutineContext().ensureActive()
        if (key.isNullOrBlank() || closed) return null
        val cached = memoryCache.get(key)
        if (cached != null) return cached
        // Hold off while the app reports that it is busy.
        while (true) {
            // If the application is not a GrnApplication, the busy wait is skipped entirely and
            // loading goes ahead.
            val app = context.applicationContext as? GrnApplication ?: break
            if (!app.settings.isBusy()) break
            // Polls every 250 ms and checks cancellation and closed on each tick, so a long busy
            // spell never holds a cancelled load.
            kotlinx.coroutines.delay(250)
            kotlinx.coroutines.currentCoroutineContext().ensureActive()
            if (closed) return null
        }
        loadLimiter.acquire()
        try {
            // Re-check after waiting for a permit: the load may have been cancelled,
            // the cache closed, or the bitmap loaded meanwhile.
            kotlinx.coroutines.currentCoroutineContext().ensureActive()
            if (closed) return null
            val waited = memoryCache.get(key)
            if (waited != null) return waited
            return kotlinx.coroutines.withContext(
                kotlinx.coroutines.Dispatchers.IO,
            ) {
                // Only the last path segment of the key is used, so the key "a/b/c.png" reads
                // grn-artwork/c.png and never leaves the artwork folder.
                val file = File(getArtworkDir(), key.substringAfterLast('/'))
                // If the file is missing or cannot be decoded, this returns null and caches
                // nothing, so a later call tries again.
                BitmapFactory.decodeFile(file.path)?.also { memoryCache.put(key, it) }
            }
        } finally {
            loadLimiter.release()
        }
    }

    suspend fun getBundledArtwork(resId: Int): Bitmap? {
        kotlinx.coroutines.currentCoroutineContext().ensureActive()
        if (closed) return null
        // Prefixed keys keep resource bitmaps apart from file names in the shared cache; resId 42
        // becomes "bundled:42".
        val key = "bundled:$resId"
        val cached = memoryCache.get(key)
        if (cached != null) return cached
        loadLimiter.acquire()
        try {
            kotlinx.coroutines.currentCoroutineContext().ensureActive()
            if (closed) return null
            val waited = memoryCache.get(key)
            if (waited != null) return waited
            return kotlinx.coroutines.withContext(
                kotlinx.coroutines.Dispatchers.IO,
            ) {
                BitmapFactory.decodeResource(context.resources, resId)?.also {
                    memoryCache.put(key, it)
                }
            }
        } finally {
            loadLimiter.release()
        }
    }

    private fun getArtworkDir(): File {
        val cacheDir = context.cacheDir.canonicalFile
        val dir = File(cacheDir, "grn-artwork")
        // Throws IllegalStateException when the folder's path resolves somewhere else, for example
        // through a symbolic link.
        check(dir.canonicalFile == dir.absoluteFile)
        // A failed mkdir is accepted when another caller created the folder in the meantime;
        // otherwise check throws.
        if (!dir.isDirectory && !dir.mkdir()) {
            check(dir.isDirectory)
        }
        return dir
    }

    suspend fun trimCache(): Boolean {
        // lock serializes trims. Both load permits are held so no artwork is
        // loaded while the trim runs.
        lock.lock()
        try {
            // The permits are taken one at a time, so the mutex is needed: without it, two trims
            // could each hold one permit and wait forever for the second.
            loadLimiter.acquire()
            try {
                loadLimiter.acquire()
                try {
                    // Returns false when the app is not a GrnApplication.
                    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        (context.applicationContext as? GrnApplication)
                            ?.repository?.trimUnusedArtwork(getArtworkDir()) == true
                    }
                } finally {
                    loadLimiter.release()
                }
            } finally {
                loadLimiter.release()
            }
        } finally {
            lock.unlock()
        }
    }

    private companion object {
        const val MAX_CONCURRENT_LOADS = 2
    }
}
