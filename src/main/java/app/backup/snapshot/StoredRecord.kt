package app.backup.snapshot

/**
 * One record of a backup. [type] is the record's type code, 1 to 9: the byte Codec writes before
 * the fields, and the type column of RestoreDatabase's records table. Every record names its
 * source by the 1-based source ref the export gave it; favourites and quarantined values (types 8
 * and 9) are detached from any source and carry 0.
 */
sealed class StoredRecord(val type: Int)

/**
 * Type 1: one saved list. [namespace] is the fingerprint of the list's config when it was exported
 * (AppUtils.sourceFingerprint), the scope its own channels carry. A local list is exported with an
 * empty address; its file follows as type 6 chunks closed by a type 7 end.
 */
class SourceRecord(
    val source: Long,
    val kind: String,
    val address: String,
    val username: String,
    val password: String,
    val namespace: String,
    val title: String,
) : StoredRecord(1) {
    /**
     * The exported fingerprint under the name RestoreDatabase.bindNamespace compares it by.
     */
    val settings: String get() = namespace

    /**
     * A local list has no address to fingerprint before its file is staged, so its channels are
     * bound under the namespace they were exported with, which keeps their identities.
     */
    val localPath: String get() = namespace
}

/**
 * Type 2: one channel of a list, with the fields of app.home.SourceChannel (category is its group).
 * [ref] restarts at 1 for each source, so a channel is the pair of source and ref.
 */
class ChannelRecord(
    val source: Long,
    val ref: Long,
    val name: String,
    val category: String,
    val url: String,
    val kind: String,
    val externalId: String,
    val icon: String,
    val parent: String,
    val season: Int,
    val episode: Int,
    val scope: String,
    val parentName: String,
    val epgId: String,
    val catchupDays: Int,
    val catchupTemplate: String,
    val adult: Boolean,
) : StoredRecord(2) {
    /**
     * The stream id that the old identity is built from.
     */
    val streamId: String get() = externalId

    /**
     * The namespace the channel was exported under; an unbound channel is quarantined under it.
     */
    val originalNamespace: String get() = scope
}

/**
 * Type 3: the channel source/ref is a favourite.
 */
class RefRecord(
    val source: Long,
    val ref: Long,
) : StoredRecord(3)

/**
 * Type 4: watch progress of the channel source/ref. [updatedAt] is the time the progress was saved.
 */
class PlaybackRecord(
    val source: Long,
    val ref: Long,
    val position: Long,
    val duration: Long,
    val updatedAt: Long,
    val completed: Boolean,
) : StoredRecord(4)

/**
 * Type 5: the guide address saved for the source, at most one per source.
 */
class RevisionRecord(
    val source: Long,
    val revision: String,
) : StoredRecord(5)

/**
 * Type 6: one chunk of a local list's file, 1 to 65536 bytes. Sequences run from 0 per source.
 */
class BlobRecord(
    val source: Long,
    val sequence: Long,
    val data: ByteArray,
) : StoredRecord(6)

/**
 * Type 7: the end of a local list's file: how many chunks it has and their total size.
 */
class TimeRecord(
    val source: Long,
    val chunkCount: Long,
    val totalBytes: Long,
) : StoredRecord(7)

/**
 * Type 8: a quarantined favourite and progress, kept under the namespace and key it had.
 */
class FavoriteRecord(
    val source: Long,
    val namespace: String,
    val key: String,
    val favorite: Boolean,
    val position: PlaybackPosition?,
) : StoredRecord(8)

/**
 * Type 9: a quarantined value, kept under the namespace and key it had.
 */
class QuarantineRecord(
    val source: Long,
    val namespace: String,
    val key: String,
    val value: String,
) : StoredRecord(9)

/**
 * Watch progress as a favourite carries it and as RestoreDatabase.forEachChannelPair hands it on.
 */
data class PlaybackPosition(
    val position: Long,
    val duration: Long,
    val updated: Long,
    val completed: Boolean,
)
