/*
 * Wraps twenty-one zero-argument actions in one function object, picked by kind and applied to the
 * single bound target. Most kinds finish or dismiss a screen, read a flag, or hand the target to a
 * static helper. Kind 12 settles a pending source change inside one database transaction and
 * returns the source whose live selection was restored, or null. Any kind above 19 reads the next
 * row of a cursor.
 */
package app.listeners

import android.app.Dialog
import android.database.Cursor

import dev.valvitix.prototype.AdvertisingPrivacyActivity
import dev.valvitix.prototype.HistorySettingsActivity
import dev.valvitix.prototype.PlaybackSettingsActivity

import app.backup.ChannelItem
import app.backup.SourceDatabase
import app.backup.SourceStore
import app.engine.PlayerCore
import app.ui.AppComponent
import app.ui.LibraryViewModel
import app.ui.LiveBrowserView
import app.ui.LivePreviewView
import app.ui.PreviewController

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.v_2

import org.json.JSONObject

import yads.cy
import yads.qb1
import yads.w90
import yads.wb
import yads.wb1
import yads.wo2
import yads.wx2
import yads.xu0
import yads.yd4
import yads.zg0
import yads.zq

class ResultSupplier(
	val kind: Int,
	val target: Any?,
) : () -> Any? {
	override fun invoke(): Any? {
		return when (kind) {
			// Kinds 0 to 9 return whatever the class's static a returns for the target.
			0 -> w90.a(target as w90)
			1 -> wb.a(target as wb)
			2 -> wb1.a(target as qb1)
			3 -> wb1.a(target as wb1)
			4 -> wo2.a(target as cy)
			5 -> wx2.a(target as v_2)
			6 -> xu0.a(target as xu0)
			7 -> yd4.a(target as yd4)
			8 -> zg0.a(target as zg0)
			9 -> zq.a(target as zq)
			10 -> {
				(target as AdvertisingPrivacyActivity).finish()
				Unit
			}
			11 -> {
				// In private mode the pair holds the private database and guide. Otherwise it
				// holds the regular database and guide.
				val application = (target as AppComponent).application
				if (application.privateMode) {
					Pair(application.privateDatabase.value, application.privateGuide.value)
				} else {
					Pair(application.database(), application.guide.value)
				}
			}
			12 -> {
				// Completes a source change that was recorded in the metadata table but not finished.
				val database = (target as LibraryViewModel).database
				val cipher = database.cipher
				val writableDatabase = database.writableDatabase
				// Every read and write below shares this transaction. The finally block always
				// ends it, so a throwing check leaves nothing committed.
				writableDatabase.beginTransaction()
				try {
					val pendingState = SourceDatabase.pendingSourceState(writableDatabase)
					if (pendingState != null) {
						val pending = SourceStore(writableDatabase, cipher, 2).pendingSource()
						// The stored pending source is committed only when it matches the recorded
						// state. The transaction is marked successful either way, and the result
						// is null.
						if (pending != null && SourceDatabase.matchesPending(pendingState, pending)) {
							val generation = writableDatabase.rawQuery(
								"SELECT value FROM metadata WHERE key='pending_source_generation'",
								null,
							).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
							// The generation is applied before the commit, and only when its
							// metadata row exists.
							if (generation != null) database.setSourceGeneration(generation)
							database.commitSource(pending)
						}
						writableDatabase.setTransactionSuccessful()
						null
					} else {
						val pendingMedia = writableDatabase.rawQuery(
							"SELECT value FROM metadata WHERE key='pending_initial_media'",
							null,
						).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }
						// With no pending media row, the result is whatever currentSource(true)
						// returns.
						if (pendingMedia == null) {
							database.currentSource(true)
						} else {
							val store = SourceStore(writableDatabase, cipher, 2)
							// checkNotNull throws IllegalStateException when media is pending but
							// no pending source is stored.
							val pending = checkNotNull(store.pendingSource())
							val liveId = pending.liveId
							val source = pending.source
							// Consuming before the checks is covered by the transaction: a failed
							// check rolls the consume back.
							store.consume(pending)
							val stage = pendingMedia.getString("stage")
							// Operation and live id must match the media row, the source must be
							// unchanged and of an accepted type, and it must equal the current
							// source.
							check(
								pendingMedia.getString("operation") == pending.operation &&
									pendingMedia.getString("live") == liveId &&
									pending.previousSource == source &&
									setOf("xtream", "m3u", "file", "local").contains(source.type) &&
									database.currentSource(true) == source
							)
							// The stored generation must equal the media row's stage, for example
							// both "2".
							val generationMatches = writableDatabase.rawQuery(
								"SELECT value FROM metadata WHERE key='pending_source_generation'",
								null,
							).use { cursor -> cursor.moveToFirst() && cursor.getString(0) == stage }
							check(generationMatches)
							// The live selection is restored only when the selected_source
							// metadata points at this pending source.
							val restoreLive = if (store.metadata("selected_source") == pending.id) {
								store.selectLive(checkNotNull(liveId), database.liveSelection())
							} else {
								false
							}
							database.setSourceGeneration(stage)
							database.commitSource(pending)
							writableDatabase.setTransactionSuccessful()
							if (restoreLive) source else null
						}
					}
				} finally {
					writableDatabase.endTransaction()
				}
			}
			13 -> {
				(target as HistorySettingsActivity).finish()
				Unit
			}
			14 -> {
				val view = target as LiveBrowserView
				val selected = view.selectedItem
				if (selected != null) {
					// Plays only while the panel is active, the selected id is still among the
					// items, and canPlay allows it.
					if (view.liveActive &&
						(view.items as Iterable<*>).any { (it as ChannelItem).id == selected.id } &&
						view.canPlay(selected)
					) {
						view.onPlay.invoke(selected)
					}
				}
				Unit
			}
			15 -> {
				val player = (target as PreviewController).player
				// Returns false when no player exists; otherwise it reports whether that player is
				// running.
				player != null && (player as PlayerCore).isRunning()
			}
			16 -> {
				val header = target as LivePreviewView
				val row = header.selectedRow
				if (row != null) header.onRowSelected.invoke(row)
				Unit
			}
			17 -> (target as AtomicBoolean).get()
			18 -> {
				(target as PlaybackSettingsActivity).finish()
				Unit
			}
			19 -> {
				(target as Dialog).dismiss()
				Unit
			}
			else -> {
				val cursor = target as Cursor
				// Advances the cursor and returns column 1 of the next row, or null once the rows
				// run out.
				if (cursor.moveToNext()) cursor.getString(1) else null
			}
		}
	}
}
