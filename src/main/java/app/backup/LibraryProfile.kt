package app.backup

/**
 * What EncryptedCatalogue.readConfiguration captures before a restore: the library revision and
 * BackupDigest's digest of the saved sources and metadata. restoreBackup compares the digest again
 * inside its transaction and writes revision + 1.
 */
class LibraryProfile(val revision: Long, val digest: ByteArray) {
    override fun toString(): String = "LibraryProfile([redacted])"
}
