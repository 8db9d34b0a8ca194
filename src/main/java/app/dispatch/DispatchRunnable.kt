/*
 * Runs one deferred action chosen by an integer kind, casting the untyped target and payload to
 * the types that kind expects, so a mismatched pairing fails with ClassCastException only when the
 * runnable runs. Kind 0 applies a batch of clone requests to a prepared route manager. For each
 * request it copies every entry's URI under a new id into the manager's three groups and, when an
 * entry tracker is attached, into the tracker's per-URI index. It then stores the update's state
 * and refreshes. Kinds 27, 28 and the fallback first check that the target still holds the object
 * or state this runnable was posted for, so a stale post does nothing.
 */
package app.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import app.audio.AudioHolder
import app.audio.AudioSetup
import app.ui.DialogViews
import app.loading.LoadTask
import app.playback.ExoPlayerForwarder
import app.routing.RouteManager
import app.tracking.EntryTracker
import app.tracking.UriState
import app.ui.CatalogUiState
import app.ui.FocusSupport
import app.ui.PendingPlayback
import app.util.Checks
import com.google.common.collect.ImmutableList
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity
import yads.c06
import yads.cw
import yads.d42
import yads.g73
import yads.gu4
import yads.h42
import yads.hp
import yads.ji
import yads.jl4
import yads.kl4
import yads.kw3
import yads.ll4
import yads.ml4
import yads.mp
import yads.mx3
import yads.nl4
import yads.o06
import yads.ol4
import yads.pt4
import yads.q54
import yads.r15
import yads.s54
import yads.sn
import yads.te1
import yads.tk4
import yads.uf4
import yads.w4_2
import yads.x16
import yads.x5_2
import yads.z32

/**
 * Runnable whose [kind] selects the deferred call made on [target] with [payload].
 */
class DispatchRunnable(
        val kind: Int,
        val target: Any,
        val payload: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val task = target as LoadTask
                val update = payload as CloneUpdate
                // The manager is reached through the task's source, and the cast throws if that
                // source is not a RouteSource.
                val managerRef = (task.source as RouteSource).managerRef
                val manager = managerRef.c as RouteManager
                // Fails before any change if the manager has not been prepared.
                Checks.checkState(manager.prepared)
                // This set is mutated below, so a later request in the same batch can use an
                // earlier clone's id as its base, and a repeated clone id is applied only the
                // first time.
                val knownIds = manager.knownIds
                for (clone in update.clones) {
                    val baseId = clone.baseId
                    val rewrite = clone.rewrite
                    val cloneId = clone.id
                    // Only clone from a known id into an id that does not exist yet.
                    if (knownIds.contains(baseId) && !knownIds.contains(cloneId)) {
                        val newUris = ImmutableList.Builder<Uri>()
                        val baseUris = ImmutableList.Builder<Uri>()
                        val perKeyUris = rewrite.perKeyUris
                        for (entry in manager.entries) {
                            // Every manager entry must already have a URI for the base id,
                            // otherwise the non-null assertion throws.
                            val uri = entry.uris[baseId]!!
                            val key = entry.format.id
                            // A per-key override wins over the rewrite rule; an entry whose format
                            // id has an override gets that URI as given, while every other entry
                            // gets its base URI rewritten.
                            val clonedUri: Uri? = if (perKeyUris.containsKey(key)) {
                                perKeyUris[key]!!
                            } else {
                                RouteManager.rewriteUri(uri, rewrite).build()
                            }
                            // An entry with no resulting URI is left out of both lists, so newUris
                            // and baseUris stay index-aligned pairs of clone and base.
                            if (clonedUri != null) {
                                newUris.add(clonedUri)
                                baseUris.add(uri)
                            }
                        }
                        // All three groups receive the same clone and the same aligned lists.
                        RouteManager.cloneGroup(clone, manager.primaryGroup, newUris, baseUris)
                        RouteManager.cloneGroup(clone, manager.secondaryGroup, newUris, baseUris)
                        RouteManager.cloneGroup(clone, manager.tertiaryGroup, newUris, baseUris)
                        // The id is recorded only after the groups are updated.
                        knownIds.add(cloneId)
                        val listenerRef = manager.listenerRef
                        if (listenerRef != null) {
                            val newList = newUris.build()
                            val baseList = baseUris.build()
                            val entriesByUri = (listenerRef.c as EntryTracker).entriesByUri
                            // The lists are filled in lockstep above, so equal sizes always hold
                            // here and index i pairs a clone URI with its base URI.
                            Checks.checkState(newList.size == baseList.size)
                            for (i in 0 until newList.size) {
                                // The tracker must already index every base URI, otherwise the
                                // assertion throws.
                                val state = entriesByUri[baseList[i]]!!
                                val uri = newList[i]
                                state.entry.uris[cloneId] = uri
                                val uriStates = state.uriStates
                                val uriState = uriStates[uri]
                                // If the cloned URI is already tracked, the id is added to the
                                // existing state instead of replacing it, so a URI shared by
                                // several ids keeps all of them.
                                if (uriState == null) {
                                    uriStates[uri] = UriState(state.owner, uri, cloneId)
                                } else {
                                    uriState.ids.add(cloneId)
                                }
                                // Looking up the cloned URI now yields the same entry state as its
                                // base URI.
                                entriesByUri[uri] = state
                            }
                        }
                    }
                }
                // The update's state is stored even when no request in the batch applied.
                manager.state = update.state
                // The refresh runs after the state is replaced, so it sees the new state and any
                // added ids.
                manager.refresh(-9223372036854775807L)
            }
            // Kinds 1 to 25 only cast and forward to a single call; the casts fix which receiver
            // and argument types each kind accepts.
            1 -> (target as c06).b(payload as String)
            2 -> (target as c06).a(payload as o06)
            3 -> (target as c06).a(payload as Exception)
            4 -> cw.a(target as cw, payload as Bitmap)
            5 -> (target as h42).a(payload as uf4)
            6 -> jl4.a(target as jl4, payload as w4_2)
            7 -> jl4.a(target as jl4, payload as ji)
            8 -> kl4.a(target as kl4, payload as x5_2)
            9 -> ll4.a(target as ll4, payload as w4_2)
            10 -> ll4.a(target as ll4, payload as g73)
            11 -> ml4.a(target as ml4, payload as x5_2)
            12 -> mp.a(target as mp, payload as w4_2)
            13 -> mp.a(target as mp, payload as x5_2)
            14 -> mx3.a(target as mx3, payload as x5_2)
            15 -> mx3.a(target as mx3, payload as kw3)
            16 -> nl4.a(target as w4_2, payload as nl4)
            17 -> nl4.a(target as nl4, payload as gu4)
            18 -> ol4.a(target as ol4, payload as x5_2)
            19 -> ol4.a(target as ol4, payload as pt4)
            20 -> (target as s54).a(payload as q54)
            21 -> (target as sn).b(payload as String)
            22 -> te1.a(target as te1, payload as hp)
            23 -> (target as tk4).b(payload as r15)
            24 -> x16.a(target as ViewGroup, payload as View)
            25 -> (target as z32).a(payload as d42)
            26 -> {
                val context = target as Context
                val setup = payload as AudioSetup
                // The service is cast as nullable, so a missing service stores null instead of
                // throwing; the holder is filled before the callback runs.
                AudioHolder.audioManager = context.getSystemService("audio") as AudioManager?
                setup.onAudioManagerReady()
            }
            27 -> {
                val activity = target as HomeActivity
                val views = payload as DialogViews
                val dialog = activity.dialog
                // Acts only if the dialog is still showing the very views this runnable was posted
                // with and a focus move is still pending.
                if (dialog != null && activity.dialogViews === views && activity.focusPending) {
                    val currentFocus = dialog.currentFocus
                    // -1 is DialogInterface.BUTTON_POSITIVE.
                    val button = dialog.getButton(-1)
                    // Move focus to the accept button unless the user already focused something else.
                    if (currentFocus == null || currentFocus === button) {
                        if (views.content.isShown) {
                            // Making the button focusable in touch mode lets requestFocus take
                            // effect while the device is in touch mode.
                            if (FocusSupport.needsTouchModeFocus(views.activity)) {
                                views.accept.isFocusableInTouchMode = true
                            }
                            views.accept.requestFocus()
                        }
                    }
                    // The pending flag is cleared even when focus was not moved, so later posts
                    // for the same dialog do nothing.
                    activity.focusPending = false
                }
            }
            28 -> {
                val forwarder = target as ExoPlayerForwarder
                val pending = payload as PendingPlayback
                // If another pending playback has replaced this one, the post is stale and is
                // skipped.
                if (forwarder.pendingPlayback === pending) {
                    forwarder.startPendingPlayback()
                }
            }
            else -> {
                // The fallback handles every kind above 28.
                val activity = target as MainActivity
                val state = payload as CatalogUiState
                // Requires focus not to be suppressed, the window to have focus, and the posted
                // catalog state to still match the current one.
                if (!activity.suppressFocus && activity.hasWindowFocus() &&
                        MainActivity.sameCatalog(state, activity.viewModel.catalog.uiState.value)) {
                    // Leave focus alone when it is already somewhere outside the list.
                    if (activity.currentFocus != null && !activity.list.hasFocus()) {
                        return
                    }
                    val position = activity.adapter.positionOf(activity.selectedItem)
                    // A negative position means the selected item was not found, so the first row
                    // is used; if that row is not laid out, the holder is null and nothing is
                    // focused.
                    val holder = activity.list.findViewHolderForAdapterPosition(if (position < 0) 0 else position)
                    holder?.itemView?.requestFocus()
                }
            }
        }
    }
}
