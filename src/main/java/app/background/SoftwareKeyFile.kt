package app.background

import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

internal class SoftwareKeyFile(val file: File) {
    var cachedKey: SecretKeySpec? = null

    // Writes the header and a fresh random key to a temporary file, then moves it into place.
    @Synchronized
    fun create(): Boolean {
        // An existing file is never overwritten; its contents are not checked here.
        if (file.isFile) return true
        val parent = file.parentFile ?: return false
        if (!parent.isDirectory && !parent.mkdirs()) return false
        val secret = ByteArray(32).also { random ->
            SecureRandom().nextBytes(random)
        }
        val temporary = File(parent, "${file.name}.tmp")
        return try {
            temporary.writeBytes(Header + secret)
            // Removes read and write access for everyone, then grants both to the owner only.
            temporary.setReadable(false, false)
            temporary.setWritable(false, false)
            temporary.setReadable(true, true)
            temporary.setWritable(true, true)
            temporary.renameTo(file) && file.isFile
        } catch (e: Exception) {
            false
        } finally {
            // Runs on every path, so a failed rename leaves no temporary file behind.
            if (temporary.exists()) temporary.delete()
            secret.fill(0)
        }
    }

    /**
     * Deletes the key file and forgets the cached key, so the next loadKey falls back to the
     * default key. True when no file is left.
     */
    @Synchronized
    fun clear(): Boolean {
        cachedKey = null
        return !file.exists() || file.delete()
    }

    companion object {
        /**
         * Volatile so a registration is seen by loadKey on other threads.
         */
        @Volatile
        var current: SoftwareKeyFile? = null

        val Header = "GRNSW1".toByteArray(Charsets.US_ASCII)
    }
}
