/*
 * The parts of ResultSupplier.kt that the app uses. ResultSupplier.kt stays beside this file as it
 * came, out of the build. Left there: kind 12, which finishes a pending source change through a
 * SourceStore, SourceDatabase.pendingSourceState/matchesPending and a LibraryViewModel.database
 * that come from another version of the app; nothing constructs it, and no file holds those names.
 */
package app.listeners

import android.app.Dialog
import android.database.Cursor

import dev.valvitix.prototype.AdvertisingPrivacyActivity
import dev.valvitix.prototype.HistorySettingsActivity
import dev.valvitix.prototype.PlaybackSettingsActivity

import app.backup.ChannelRow
import app.ui.AppComponent
import app.ui.LiveBrowserView
import app.ui.LivePreviewView
import app.ui.PreviewController

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Returns a value chosen by kind; side-effect branches return Unit.
 */
class ResultSupplier(
	val kind: Int,
	val target: Any?,
) : () -> Any? {
	override fun invoke(): Any? {
		return when (kind) {
			10 -> {
				(target as AdvertisingPrivacyActivity).finish()
				Unit
			}
			11 -> {
				val application = (target as AppComponent).app
				// Demonstration mode reads the demonstration database and guide instead of the regular
				// ones.
				if (application.demonstrationMode) {
					Pair(application.demoRepository, application.guideSync)
				} else {
					Pair(application.primaryRepository, application.guideSync)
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
					// Plays only if the selection is still listed and playable.
					if (view.liveActive &&
						(view.items as Iterable<*>).any { (it as ChannelRow).id == selected.id } &&
						view.canPlay(selected)
					) {
						view.onPlaySelected.invoke(selected.id, view)
					}
				}
				Unit
			}
			15 -> {
				val player = (target as PreviewController).player
				player != null && player.isPlaying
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
				// Returns column 1 of the next row, or null once the cursor is exhausted.
				if (cursor.moveToNext()) cursor.getString(1) else null
			}
		}
	}
}
