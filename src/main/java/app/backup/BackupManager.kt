/*
 * Writes encrypted backups and restores them through staged files, and clears staging files left
 * behind. backupTo archives into a randomly named staged file, then encrypts that file into the
 * caller's stream. restoreFrom decrypts the stream into a staged file, restores it into a fresh
 * RestoreDatabase and returns a RestoreSession. Both reserve their names in the StagingRegistry
 * and clean them up on failure, and cleanupStaleBackups later removes leftover names. All three
 * run under the shared LOCK, and each checks isUnlocked between stages, aborting with
 * IllegalStateException once it turns false.
 */
package app.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import catalogue.EncryptedCatalogue
import app.codec.Codec
import app.guide.GuideSync
import app.importstate.ImportStateHolder
import kotlin.jvm.internal.Ref
import app.playback.ExoPlayerForwarder
import app.backup.snapshot.RestoreSourceInfo
import app.backup.snapshot.SnapshotDatabase
import app.background.ChunkFileWriter
import app.background.DeviceStore
import app.ui.JobInvoker
import app.ui.SourceActions
import app.iptv.AppUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class BackupManager(
  context: Context,
  val storage: SnapshotDatabase,
  val store: EncryptedCatalogue,
  val uploader: GuideSync,
  val catalog: Catalog,
  val isUnlocked: () -> Boolean,
) {
  val context: Context = context.applicationContext
  val codec: Codec = Codec()
  val archiver: Codec = Codec()
  val stagingFiles: DeviceStore = DeviceStore(this.context.applicationContext, true)
  val cacheFiles: DeviceStore = DeviceStore(this.context, 1)
  @JvmField
  val registry: StagingRegistry = StagingRegistry(this.context)
  /**
   * Deletes cached files for each owned restore source whose address isLocalOnly and forgets that
   * address in the registry; the database must still be open.
   */
  fun purgeLocalSources(h: RestoreDatabase) {
    check(!h.closed)
    h.readableDatabase.rawQuery("SELECT source FROM restore_sources ORDER BY source", null)
      .use { cursor -> while (cursor.moveToNext()) {
        val state = h.readRestoreSource(cursor.getLong(0)); val config = state.config
        if (!state.owned) continue
        config.address.let { address ->
          if (isLocalOnly(address)) { cacheFiles.deleteFiles(address); registry.forget(address) }
        }
      } }
  }
  /**
   * Gives true only when the address is neither pinned nor protected and neither source config
   * (false or true) is a local config at that same address; pinned, protected or a thrown lookup
   * all give false.
   */
  fun isLocalOnly(s: String): Boolean {
    val d = catalog
    try {
      if (!d.isPinned(s) && !d.isProtected(s)) {
        val h = d.getSourceConfig(false)
        val h2 = d.getSourceConfig(true)
        return (h?.kind != "local" || h?.address != s) &&
          (h2?.kind != "local" || h2?.address != s)
      }
    } catch (e: Exception) {
      // A failed lookup counts as not local-only
    }
    return false
  }
  fun discardStaged(s: String) { stagingFiles.deleteFiles(s); registry.forget(s) }
  fun backupTo(stream: OutputStream, chars: CharArray, invoker: JobInvoker): Unit = synchronized(LOCK) {
    check(isUnlocked())
    // A random UUID plus .grn names the staged archive, and the name is reserved with false before
    // any chunk is written.
    val n = UUID.randomUUID().toString() + ".grn"; registry.reserve(n, false)
    val r = ChunkFileWriter(stagingFiles, n)
    val w = ChunkedOutputStream(r, invoker); var s: String? = null; var f: Throwable? = null
    try {
      archiver.archive(w, invoker, SourceActions(4, this, invoker))
      // Closing the chunked stream lets the sink's finish return the staged file name, which is
      // then encrypted and later discarded.
      w.flush(); w.closed = true; s = w.sink.finish()
      invoker.invoke(); check(isUnlocked())
      // The unlock check is repeated after each long stage, so a lock during archiving or
      // encryption aborts before more output is produced.
      stagingFiles.openProtectedFile(s).use { codec.encryptStream(it, stream, chars, invoker) }
      invoker.invoke(); check(isUnlocked())
    } catch (t: Throwable) { f = t } finally {
      // Cleanup failures are collected together and attached to the main failure, if any
      var g: Throwable? = null
      try { w.close() } catch (t: Throwable) { g = t }
      // If finish never returned, s is null and the writer's own name is discarded instead.
      try { discardStaged(s ?: r.name) } catch (t: Throwable) { if (g == null) g = t else g.addSuppressed(t) }
      if (g != null) { if (f == null) f = g else f.addSuppressed(g) }
    }
    f?.let { throw it }
  }
  fun restoreFrom(stream: InputStream, chars: CharArray, invoker: JobInvoker): RestoreSession = synchronized(LOCK) {
    check(isUnlocked())
    val sqLiteBackend = store.backend as SQLiteDatabase
    // The transaction ends without being marked successful, so nothing in it is committed; it only
    // groups the pending-operation check with the configuration read.
    sqLiteBackend.beginTransaction()
    val state = try { store.ensureNoPendingOperation(); store.readConfiguration() } finally { sqLiteBackend.endTransaction() }
    val n = UUID.randomUUID().toString() + ".grn"
    registry.reserve(n, false)
    val stagedWriter: ChunkFileWriter = ChunkFileWriter(this.stagingFiles, n)
    val w = ChunkedOutputStream(stagedWriter, invoker)
    val token = RestoreDatabase(context)
    val s = Ref.ObjectRef<String?>()
    val hRef = Ref.ObjectRef<RestoreSourceInfo?>()
    try {
      // Claiming the database name first lets the failure path release it; while decrypting,
      // StagedArchiveSink fills s with the staged file name and hRef with restore source info.
      registry.claim(checkNotNull(token.databaseName)); codec.decryptStream(stream,
        StagedArchiveSink(w, s, hRef), chars, invoker)
      stagingFiles.openProtectedFile(checkNotNull(s.element)).use { archiver.restoreInto(it, token, invoker) }
      // Restore fails and is unwound unless decryption set hRef and the restore database is still
      // open.
      checkNotNull(hRef.element); check(!token.closed)
      token.verified = true; token.forEachSource(invoker,
        SourceActions(2, token, invoker)); invoker.invoke(); check(isUnlocked())
      // Clearing s after the discard makes a later failure discard the writer's name rather than
      // this file again.
      discardStaged(checkNotNull(s.element)); s.element = null
      w.close()
      // Recording the name in the process-wide restoredNames keeps cleanupStaleBackups from
      // deleting the database the returned session uses.
      restoredNames.add(checkNotNull(token.databaseName))
      RestoreSession(this, token, state)
    } catch (f: Throwable) {
      try {
        w.close()
      } catch (t: Throwable) {
        f.addSuppressed(t)
      }
      try {
        discardStaged(s.element ?: stagedWriter.name)
      } catch (t: Throwable) {
        f.addSuppressed(t)
      }
      try {
        token.deleteStage()
        registry.release(checkNotNull(token.databaseName))
      } catch (t: Throwable) {
        f.addSuppressed(t)
      }
      throw f
    }
  }
  fun cleanupStaleBackups(invoker: JobInvoker): Unit = synchronized(LOCK) {
    // Each registered database not restored in this process is deleted if present, failing when
    // the delete fails, and its name is released.
    registry.allNames().forEach { s -> invoker.invoke()
      if (s in restoredNames) return@forEach
      if (context.getDatabasePath(s).exists()) check(context.deleteDatabase(s)
      ) { "Backup staging cleanup failed" }; registry.release(s)
    }
    // Entries flagged d have their cache files deleted only when local-only, and a non-local
    // unpinned one is skipped and stays registered; unflagged entries lose their staging files.
    // Each handled entry is forgotten, and flagged ones are also removed from the catalog.
    registry.pendingNames().forEach { (c, d) -> invoker.invoke(); if (d) {
      if (isLocalOnly(c)) cacheFiles.deleteFiles(c) else {
        if (!catalog.isPinned(c)) return@forEach
      }
    } else stagingFiles.deleteFiles(c); registry.forget(c); if (d) catalog.removeSource(c) }
    // The uploader scope is refreshed from the fingerprint of the false source config, if there is
    // one.
    catalog.getSourceConfig(false)?.let { uploader.refreshScope(AppUtils.sourceFingerprint(it)) { invoker.invoke() } }
  }
  /**
   * Both live in the companion, so every BackupManager in the process shares this lock and
   * restored-name set.
   */
  companion object { @JvmField val LOCK = Any(); @JvmField val restoredNames = linkedSetOf<String>() }
}
