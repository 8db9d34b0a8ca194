/*
 * Packs several callbacks into one `Function1`, with the mode picking the behaviour and the types
 * that `first`, `second` and the argument are cast to. Mode 0 returns a programme's time-range
 * label, and every other mode returns Unit. The other modes restore a record's source through a
 * callback, bind a source's namespace, delete an owned local file, export a guide snapshot under
 * the guide sync lock, or insert a saved-source row. Passing values of the wrong type for the mode
 * throws `ClassCastException`.
 */
package app.ui

import android.content.ContentValues
import com.valvitix.direct.R
import app.guide.GuideSnapshotConfiguration
import app.guide.Programme
import app.guide.GuideSync
import app.home.SourceConfig
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import app.backup.snapshot.SnapshotExporter
import app.backup.snapshot.SourceRecord
import app.iptv.AppUtils
import app.backup.BackupManager
import app.backup.RestoreDatabase
import app.backup.SourceDatabase
import app.backup.BackupState

class SourceActions(
    val mode: Int,
    val first: Any,
    val second: Any,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
      val result = when (mode) {
      0 -> {
        val guideTimelineView = first as GuideTimelineView
        val timeFormat = second as DateFormat
        val programme = value as Programme
      guideTimelineView.context.getString(
      R.string.epg_grid_programme_time,
          timeFormat.format(Date(programme.start)),
          timeFormat.format(Date(programme.end)),
          programme.title.takeUnless { it.isBlank() }
              ?: guideTimelineView.context.getString(R.string.epg_grid_untitled),
      )
      }
      1 -> {
        val action1 = first as Function1<Any?, Any?>
        val database = second as RestoreDatabase
        val record = value as SourceRecord
      action1(database.readRestoreSource(record.source))
      Unit
      }
      2 -> {
        val database = first as RestoreDatabase
          val invoker = second as JobInvoker
        val source = value as SourceRecord
      database.bindNamespace(
      source,
          if (source.kind == "local") source.localPath
          else AppUtils.sourceFingerprint(SourceConfig(source.kind, source.address, source.username, source.password)),
          invoker,
      )
      Unit
      }
      3 -> {
        val manager = first as BackupManager
        val failed = second as Ref.BooleanRef
        val plan = value as BackupState
        val config = plan.config
        // Only plans that own their file have anything deleted. If `deleteFiles` throws, the
        // catalog entry is left in place, and the exception is swallowed after setting the shared
        // failure flag.
        if (plan.owned) {
      try {
                    manager.cacheFiles.deleteFiles(config.address)
                    manager.catalog.removeLocalFile(config.address)
                } catch (_: Exception) { failed.element = true }
            }
        Unit
      }
      4 -> {
        val manager = first as BackupManager
        val storage = manager.storage
        val sourceGuide: GuideSync = manager.uploader
        val invoker = second as JobInvoker
        val sender = value as Function1<Any?, Any?>
        val exporter = SnapshotExporter(storage, sender, invoker, 14)
        // The active source, the list check and the guide URL are read together under the sync
        // lock, with the guide store's own lock nested inside it.
        synchronized(sourceGuide.syncLock) {
            invoker.invoke()
            val resolved = sourceGuide.repository.loadActiveSource()
            val sourceConfig = resolved.second
            val key = sourceConfig?.let { AppUtils.sourceFingerprint(it) }
            // A guide URL is only looked up when the active list is still stored in the catalog
            val listUrl = key
                ?.takeIf {
                    // If there is no active list id, or the catalog no longer contains it, the URL
                    // is null even when a fingerprint key exists.
                    resolved.third.first?.let { listId ->
                        val catalog = sourceGuide.repository
                        SourceDatabase(catalog.readableDatabase, catalog.cipher, 1).containsList(listId)
                    } == true
                }
                ?.let { synchronized(sourceGuide.guideStore) { sourceGuide.guideStore.getUrlForScope(it) } }
            invoker.invoke()
            // The snapshot carries both parts of the active list pair alongside the config, key
            // and URL resolved above.
            exporter(GuideSnapshotConfiguration(resolved.first, sourceConfig, key, listUrl, resolved.third.first, resolved.third.second))
        }
        Unit
      }
      else -> {
        val invoker = first as JobInvoker
        val database = second as SourceDatabase
            val plan = value as BackupState
          invoker.invoke()
        // `insertOrThrow` raises an exception on failure instead of returning -1.
        database.database.insertOrThrow(
      "saved_sources", null,
              ContentValues().apply {
                  put("id", plan.listId)
                  // The config is stored encrypted as JSON, and each new row starts at revision 1.
                  // `local_file` holds the address only for owned plans and is NULL otherwise.
                  put("config", database.cipher.encrypt(plan.config.toJson()))
                  put("current_generation", plan.generation)
                  put("revision", 1L)
                  if (plan.owned) put("local_file", plan.config.address)
                  else putNull("local_file")
              },
          )
        Unit
      }
      }
      return result
    }
}
