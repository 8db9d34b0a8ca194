/*
 * Packs two unrelated two-argument callbacks into one function object, picked by kind and bound to
 * the two constructor values. Kind 4 decides whether a key press in live mode is consumed,
 * possibly moving focus to a play or stop button. Any other kind writes a copy of a stored record
 * through CompatUtils under a "record:" key built from the timestamp.
 */
package app.listeners

import android.view.KeyEvent
import android.database.sqlite.SQLiteDatabase
import android.view.View

import dev.valvitix.prototype.MainActivity

import app.background.KeyStoreCipher
import app.backup.snapshot.FavoriteRecord
import app.backup.snapshot.QuarantineRecord
import app.backup.snapshot.StoredRecord
import app.compat.CompatUtils
import app.ui.CatalogUiState
import app.ui.LiveBrowserView
import catalogue.EncryptedCatalogue

class PairInvoker(
	val kind: Int,
	val first: Any?,
	val second: Any?,
) : (Any?, Any?) -> Any? {
	override fun invoke(p1: Any?, p2: Any?): Any? {
		return when (kind) {
			4 -> {
				val activity = first as MainActivity
				val liveBrowser = second as LiveBrowserView
				val keyCode = p1 as Int
				val focused = p2 as View
				// Outside live mode every key returns false, so the event is left unhandled.
				val isLiveMode = activity.viewModel.uiStateFlow.value.kind == "live"
				when {
					!isLiveMode -> false
					keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> liveBrowser.scrollToSelectedCategory(focused)
					// The && chain short-circuits, so the play button is asked for focus only when
					// the panel is active, visible and the selection can play.
					!activity.focusHeaderFirst && !activity.selectionHeader.isPlaybackActive() -> {
						liveBrowser.liveActive && liveBrowser.detailScroll.visibility == View.VISIBLE &&
							liveBrowser.selectedItem?.let { liveBrowser.canPlay(it) } == true &&
							liveBrowser.playButton.requestFocus()
					}
					// Reached only when the header is preferred or playing; requestFocus runs
					// inside the condition, so focus moves as a side effect of the test.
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
				// The copy has its first constructor value set to 0L and every other field carried
				// over; any other record type throws.
				val sanitizedRecord: StoredRecord = if (original is FavoriteRecord) {
					FavoriteRecord(0L, original.namespace, original.key, original.favorite, original.position)
				} else if (original is QuarantineRecord) {
					QuarantineRecord(0L, original.namespace, original.key, original.value)
				} else {
					throw IllegalStateException("Invalid historical record")
				}
				// The catalogue's backend and sink must be a SQLiteDatabase and a KeyStoreCipher,
				// or the casts throw; timestamp 42 gives the key "record:42".
				CompatUtils.saveQuarantineRecord(
					aux.backend as SQLiteDatabase,
					aux.sink as KeyStoreCipher,
					prefix,
					"record:$timestamp",
					sanitizedRecord,
				)
				Unit
			}
		}
	}
}
