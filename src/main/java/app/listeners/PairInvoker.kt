package app.listeners

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation

import dev.valvitix.prototype.MainActivity

import java.util.ArrayList

import org.json.JSONObject

import app.background.KeyStoreCipher
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.QuarantineRecord
import app.backup.snapshot.StoredRecord
import app.records.RecordStore
import app.ui.CatalogUiState
import app.ui.LiveBrowserView
import app.util.KeyFormat
import catalogue.EncryptedCatalogue

import yads.bf1
import yads.kw
import yads.pq5
import yads.qb1
import yads.qf1
import yads.rs
import yads.wb1

/**
 * Two values are bound at creation; the other two arrive per call, and each branch casts them to
 * its own types.
 */
class PairInvoker(
	val kind: Int,
	val first: Any?,
	val second: Any?,
) : (Any?, Any?) -> Any? {
	override fun invoke(p1: Any?, p2: Any?): Any? {
		return when (kind) {
			0 -> pq5.a(first as Animation, second as Animation, p1 as View, p2 as MotionEvent)
			1 -> qf1.a(
				first as qf1,
				second as ArrayList<*>,
				p1 as JSONObject,
				p2 as bf1,
			)
			2 -> rs.a(first as (Any?, Any?) -> Any?, second as GestureDetector, p1 as View, p2 as MotionEvent)
			3 -> wb1.a(first as qb1, second as String, p1 as Bitmap, p2 as kw)
			4 -> {
				val activity = first as MainActivity
				val liveBrowser = second as LiveBrowserView
				val keyCode = p1 as Int
				val focused = p2 as View
				// Outside live mode the key is never consumed.
				val isLiveMode = (activity.catalogModel().catalog.state.current() as CatalogUiState).kind == "live"
				when {
					!isLiveMode -> false
					// 21 is KeyEvent.KEYCODE_DPAD_LEFT.
					keyCode == 21 -> liveBrowser.scrollToSelectedCategory(focused)
					// Without header priority or active playback, focus goes to the play button;
					// otherwise to the header's stop button.
					!activity.focusHeaderFirst && !activity.selectionHeader.isPlaybackActive() -> {
						liveBrowser.liveActive && liveBrowser.detailScroll.visibility == View.VISIBLE &&
							liveBrowser.selectedItem?.let { liveBrowser.canPlay(it) } == true &&
							liveBrowser.playButton.requestFocus()
					}
					activity.selectionHeader.isShown && activity.selectionHeader.selectedRow != null &&
						activity.selectionHeader.isPlaybackActive() &&
						activity.selectionHeader.stopButton.requestFocus() -> true
					else -> false
				}
			}
			else -> {
				val aux = first as EncryptedCatalogue
				val prefix = second as String
				val timestamp = p1 as Long
				val original = p2 as StoredRecord
				// Records are copied with id 0 so they are stored as new rows; any other record
				// type throws.
				val sanitizedRecord: StoredRecord = if (original is FavoriteRecord) {
					FavoriteRecord(0L, original.sourceId, original.itemId, original.title, original.addedAt)
				} else if (original is QuarantineRecord) {
					QuarantineRecord(0L, original.sourceId, original.itemId, original.reason)
				} else {
					throw IllegalStateException("Invalid historical record")
				}
				RecordStore.saveQuarantineRecord(
					aux.backend as SQLiteDatabase,
					aux.codec as KeyStoreCipher,
					prefix,
					KeyFormat.withPrefix(timestamp, "record:"),
					sanitizedRecord,
				)
				Unit
			}
		}
	}
}
