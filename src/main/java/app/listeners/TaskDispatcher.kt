/*
 * Runs one of many posted actions, picked by kind, on the bound target. This lets a single
 * Runnable class serve focus moves, layout updates, playback and receiver cleanup, a timeout
 * check, bandwidth re-estimation and surface teardown. Kind 22 re-posts its own helper dispatcher
 * through a Handler until a deadline passes, then runs every registered callback. Kind 27 resets
 * the bandwidth estimator's counters and sample window when the network type changes.
 */
package app.listeners

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.lifecycle.Lifecycle

import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SeriesActivity

import ads.BannerAdController
import app.audio.ScheduledDispatcher
import app.bandwidth.BandwidthListener
import app.iptv.TimeoutTimer
import app.media.LoadCounter
import app.media.MediaPeriodRunner
import app.media.MediaSourceHandle
import app.network.NetworkTypeUpdate
import app.playback.ExoPlayerForwarder
import app.player.Config
import app.tasks.Deferred
import app.text.TextCase
import app.ui.DialogViews
import app.ui.LiveBrowserView
import app.ui.MaxHeightScrollView
import app.video.SurfaceController
import catalogue.EncryptedCatalogue

import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.internal.v_2

import yads.h26
import yads.iw2
import yads.km
import yads.ko5
import yads.m84
import yads.mt1
import yads.or3
import yads.p34
import yads.py5
import yads.r34
import yads.rn0
import yads.wa0
import yads.wb1
import yads.wq5
import yads.ww1
import yads.xf

class TaskDispatcher(
	val kind: Int,
	val target: Any?,
) : Runnable {
	override fun run() {
		when (kind) {
			// Kinds 0 to 14 only hand the target to another class's method.
			0 -> iw2.a(target as iw2)
			1 -> (target as km).b()
			2 -> ko5.b(target as () -> Any?)
			3 -> (target as h26).requestLayout()
			4 -> m84.a(target as m84)
			5 -> mt1.a(target as mt1)
			6 -> or3.a(target as wa0)
			7 -> or3.a(target as or3)
			8 -> p34.a(target as r34)
			9 -> py5.a(target as py5)
			10 -> (target as rn0).b()
			11 -> wb1.a(target as v_2)
			12 -> wq5.a(target as wq5)
			13 -> ww1.a(target as ww1)
			14 -> xf.a(target as Deferred)
			15 -> {
				val catalogue = target as EncryptedCatalogue
				(catalogue.backend as Context).unregisterReceiver(catalogue.codec as ScheduledDispatcher)
			}
			16 -> {
				val dispatcher = target as ScheduledDispatcher
				// Acts only while the manager is still marked registered.
				if (dispatcher.manager.registered) dispatcher.listener.player.updatePlayWhenReady(3, false)
			}
			17 -> {
				val activity = target as DiagnosticActivity
				// Focus is requested only if the activity is resumed and not finishing, the button
				// is attached and enabled, and no dialog is open.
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
				// Font scales below 1 count as 1. If dpToPx gives 320 px for 160 dp, a scale of
				// 1.3 needs 416 px, while 0.85 still needs 320 px.
				val fontScale = view.resources.configuration.fontScale.coerceAtLeast(1f)
				val shouldExpand = view.liveActive &&
					view.measuredHeight >= DialogViews.dpToPx(view.context, 160) * fontScale &&
					view.measuredWidth >= DialogViews.dpToPx(view.context, 640) * fontScale
				view.setPanelExpanded(shouldExpand)
			}
			19 -> (target as MaxHeightScrollView).smoothScrollTo(0, 0)
			20 -> (target as PlayerActivity).retryOnNetworkBack()
			21 -> {
				val activity = target as SeriesActivity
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
				// Testing and clearing the deadline under the timer's lock means only one run can
				// see it expire.
				synchronized(timer) {
					val current = timer.deadline
					expired = current != null && (timer.clock.invoke() as Number).toLong() >= current.toLong()
					if (expired) timer.deadline = null
				}
				if (expired) {
					// The callbacks are iterated over a copied list, so changes to the holder
					// during the loop do not affect this pass.
					for (supplier in (forwarder.holder as LinkedHashMap<*, *>).values.toList()) {
						(supplier as () -> Any?).invoke()
					}
				} else {
					// Not expired: earlier posts of the helper are removed and one is re-posted. A
					// remaining 100 ms becomes 250 and 45000 becomes 30000. No post happens when
					// remainingMillis is null.
					val handler = forwarder.registry as Handler
					val helper = forwarder.helper as TaskDispatcher
					handler.removeCallbacks(helper)
					(forwarder.target as TimeoutTimer).remainingMillis()?.let { remaining ->
						handler.postDelayed(helper, remaining.toLong().coerceIn(250L, 30000L))
					}
				}
			}
			23 -> (target as MediaSourceHandle).callback.notifyChanged()
			24 -> {
				(target as LoadCounter).pendingCount--
			}
			25 -> MediaPeriodRunner.finishPrepare(target as MediaPeriodRunner)
			26 -> {
				val banner = target as BannerAdController
				if (banner.enabled && banner.attached) banner.loadBanner()
			}
			27 -> {
				// Restarts bandwidth sampling for the newly reported network type.
				val update = target as NetworkTypeUpdate
				(update.listenerRef.get() as BandwidthListener?)?.let { listener ->
					val networkType = update.observer.currentNetworkType()
					val estimator = listener.estimator
					synchronized(estimator) {
						val previousType = estimator.networkType
						// Resets happen only when the previous type is 0 or resetOnChange is set,
						// and either the type changed or no country is known yet.
						if ((previousType == 0 || estimator.resetOnChange) &&
							(previousType != networkType || estimator.countryCode == null)
						) {
							estimator.networkType = networkType
							if (networkType != 1 && networkType != 0 && networkType != 8) {
								if (estimator.countryCode == null) {
									val context = estimator.context
									val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
									val networkCountryIso = telephony?.networkCountryIso
									// Uses the upper-cased network country when telephony reports
									// one, and otherwise the default locale's country.
									estimator.countryCode = if (telephony != null && !networkCountryIso.isNullOrEmpty() &&
										!TextUtils.isEmpty(networkCountryIso)
									) {
										TextCase.toUpperCase(networkCountryIso)
									} else {
										TextCase.toUpperCase(Locale.getDefault().country)
									}
								}
								estimator.bitrateEstimate = estimator.initialBitrateFor(networkType)
								val nowMs = SystemClock.elapsedRealtime()
								// Elapsed time counts only while streams are active, so with none
								// the flushed sample reports 0 ms.
								val elapsedMs = if (estimator.activeStreams > 0) (nowMs - estimator.sampleStartMs).toInt() else 0
								estimator.reportSample(elapsedMs, estimator.sampleBytes, estimator.bitrateEstimate)
								estimator.sampleStartMs = nowMs
								estimator.sampleBytes = 0L
								estimator.totalElapsedMs = 0L
								estimator.totalBytes = 0L
								// Clears the sample window and its index, weight and order, so the
								// next estimate starts fresh.
								val window = estimator.samples
								window.entries.clear()
								window.sortOrder = -1
								window.nextIndex = 0
								window.totalWeight = 0
							}
						}
					}
				}
			}
			else -> {
				val holder = target as SurfaceController
				val surface = holder.surface
				// Video output is detached from each player only when a surface exists, and before
				// it is released.
				if (surface != null) {
					for (config in holder.listeners as CopyOnWriteArrayList<*>) {
						(config as Config).player.setVideoOutput(null)
					}
				}
				holder.surfaceTexture?.release()
				surface?.release()
				holder.surfaceTexture = null
				holder.surface = null
			}
		}
	}
}
