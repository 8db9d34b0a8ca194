/*
 * The parts of TaskDispatcher.kt that the app uses. R8 merged them with copies of library and ad-SDK internals
 * that no project code reaches; TaskDispatcher.kt stays beside this file as it came, out of the build.
 * Left there: kind 15 (unregisters the audio-becoming-noisy receiver, posted only by EncryptedCatalogue.kt,
 * which stays out too), 16 (the same receiver's callback), 23-25 (media source and period internals),
 * 26 (the banner ad), 27 (the bandwidth meter's network-type update) and the else branch (video
 * surface release); nothing constructs any of them.
 */
package app.listeners

import android.os.Handler

import androidx.lifecycle.Lifecycle

import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SeriesActivity

import app.iptv.TimeoutTimer
import app.playback.ExoPlayerForwarder
import app.ui.DialogViews
import app.ui.LiveBrowserView
import app.ui.MaxHeightScrollView

import java.util.LinkedHashMap

/**
 * Runs one action chosen by kind; target must be the type that branch casts to, or run throws
 * ClassCastException.
 */
class TaskDispatcher(
	val kind: Int,
	val target: Any?,
) : Runnable {
	override fun run() {
		when (kind) {
			17 -> {
				val activity = target as DiagnosticActivity
				// Focus moves only while the activity is resumed, not finishing, the button is
				// attached and enabled, and no dialog is open.
				if (!activity.isFinishing && !activity.isDestroyed &&
					activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
					activity.cacheAction.isAttachedToWindow && activity.cacheAction.isEnabled &&
					activity.currentDialog == null
				) {
					activity.cacheAction.requestFocus()
				}
			}
			18 -> {
				val view = target as LiveBrowserView
				view.layoutPending = false
				// Font scale is floored at 1, so small fonts never shrink the thresholds; at 1.3
				// the panel needs 208 dp of height and 832 dp of width.
				val fontScale = view.resources.configuration.fontScale.coerceAtLeast(1f)
				val shouldExpand = view.liveActive &&
					view.measuredHeight >= DialogViews.dpToPx(view.context, 160) * fontScale &&
					view.measuredWidth >= DialogViews.dpToPx(view.context, 640) * fontScale
				view.setPanelExpanded(shouldExpand)
			}
			19 -> (target as MaxHeightScrollView).smoothScrollTo(0, 0)
			20 -> (target as PlayerActivity).resumeAfterNetworkBack()
			21 -> {
				val activity = target as SeriesActivity
				// firstStart is cleared before loading, so episodes load at most once.
				if (activity.firstStart && activity.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
					activity.firstStart = false
					activity.loadEpisodes()
				}
			}
			22 -> {
				// Runs the registered callbacks once the deadline has passed, otherwise checks again later.
				val forwarder = target as ExoPlayerForwarder
				val timer = forwarder.target as TimeoutTimer
				var expired = false
				// The deadline is read and cleared under the timer's lock, so only one run sees it
				// expire; callbacks then run outside the lock.
				synchronized(timer) {
					val current = timer.deadline
					expired = current != null && (timer.clock.invoke() as Number).toLong() >= current.toLong()
					if (expired) timer.deadline = null
				}
				if (expired) {
					// Values are copied first, so a callback may change the map while the loop
					// runs.
					for (supplier in (forwarder.holder as LinkedHashMap<*, *>).values.toList()) {
						(supplier as () -> Any?).invoke()
					}
				} else {
					val handler = forwarder.registry as Handler
					val helper = forwarder.helper as TaskDispatcher
					// Removing before reposting keeps a single pending check; the delay is clamped
					// to 250 ms–30 s (10 → 250, 60000 → 30000), and nothing is reposted when no
					// time remains.
					handler.removeCallbacks(helper)
					(forwarder.target as TimeoutTimer).remainingMillis()?.let { remaining ->
						handler.postDelayed(helper, remaining.toLong().coerceIn(250L, 30000L))
					}
				}
			}
		}
	}
}
