/*
 * Runs one of many small deferred tasks against the object handed to the constructor, with the
 * integer kind c choosing which task. run() switches on c, casts d to the type that kind expects
 * and performs a short action. Examples are dispatching lifecycle pause and stop events, showing
 * the soft keyboard, refreshing the audio session id, delivering a queued player message or
 * loading emoji font metadata. Both fields are final and set once, so an instance always does the
 * same job. Callers must pair each kind with an object of the matching type, or the cast in run()
 * throws ClassCastException.
 */
package androidx.lifecycle;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.media3.ui.PlayerView;

import player.QueuedMessage;

import io.appmetrica.analytics.impl.B0;
import io.appmetrica.analytics.impl.Ib;
import io.appmetrica.analytics.impl.t2_2;
import io.appmetrica.analytics.impl.y1_2;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Iterator;

import yads.as4;
import yads.bs5;
import yads.dc5;
import yads.dv0;
import yads.ec5;

public final class d0_2 implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 each have their own case, and any other value
     * falls to the default branch.
     */
    public final int c;
    /**
     * Target of the task. Its runtime type must match what the case for c casts it to.
     */
    public final Object d;

    public d0_2(int kind, Object target) {
        c = kind;
        d = target;
    }

    /**
     * Fetches an emoji font, builds a Typeface and metadata from it, and reports the outcome to
     * the requester's callback. The callback is checked under requester.lock before any work and
     * again before each report, so a callback cleared under that lock receives nothing. Every path
     * that gets past the first check, success or failure, ends with requester.cleanUp().
     */
    private final void a() {
        emoji.EmojiFontRequester requester = (emoji.EmojiFontRequester) d;
        synchronized (requester.lock) {
            // With no callback waiting, the method returns before fetching, so cleanUp() is not
            // called on this path.
            if (requester.callback == null) {
                return;
            }
        }
        try {
            fonts.FontFetchResult result = requester.fetchFont();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                Object lock;
                lock = requester.lock;
                synchronized (lock) {}
            }
            // Any non-zero result code becomes an exception, which the outer catch forwards to
            // onFailed.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            core.MetadataList metadata;
            try {
                Method traceMethod = tracing.TraceHelper.traceMethod;
                // Two trace sections nest here: the outer buildTypeface section and the inner
                // MetadataRepo.create section. Each catch ends its own section before rethrowing,
                // so begin and end calls stay balanced on every path.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                emoji.FontProvider fontProvider = requester.fontProvider;
                Context context = requester.context;
                fontProvider.getClass();
                fonts.FontFetchResult[] fontResults = {result};
                Typeface typeface = typefaces.TypefaceFactory.impl.createFromFonts(context, fontResults, 0);
                MappedByteBuffer buffer = files.FileMapper.mapFile(requester.context, result.uri);
                // A failed file mapping or a missing typeface aborts here. The exception reaches
                // the outer catch and ends up in onFailed.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    metadata = new core.MetadataList(typeface, common.MetadataReader.read(buffer));
                } catch (Throwable createError) {
                    Method innerTraceMethod = tracing.TraceHelper.traceMethod;
                    Trace.endSection();
                    throw createError;
                }
                // Closes the MetadataRepo.create section on success. The endSection after the
                // enclosing catch then closes buildTypeface.
                Trace.endSection();
            } catch (Throwable buildError) {
                Method traceMethod = tracing.TraceHelper.traceMethod;
                Trace.endSection();
                throw buildError;
            }
            Trace.endSection();
            // The callback is re-read under the lock because it may have been cleared while the
            // fetch ran outside it.
            synchronized (requester.lock) {
                callbacks.LoadCallback callback = requester.callback;
                if (callback != null) {
                    callback.onLoaded(metadata);
                }
            }
            requester.cleanUp();
            return;
        } catch (Throwable error) {
            synchronized (requester.lock) {
                callbacks.LoadCallback callback = requester.callback;
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
            requester.cleanUp();
            return;
        }
    }

    @Override
    public final void run() {
        int kind = c;
        boolean expected = true;
        switch (kind) {
            // Dispatches ON_PAUSE and sets e when owner.d is zero. ON_STOP follows only if owner.c
            // is also zero and e is set, and then f is set. For example, d == 0 and c == 0
            // dispatches ON_PAUSE then ON_STOP, in that order. With d == 1, c == 0 and e still
            // false, nothing is dispatched.
            case 0:
                {
                    h0_2 owner = (h0_2) d;
                    z_2 lifecycleRegistry = owner.h;
                    if (owner.d == 0) {
                        owner.e = true;
                        lifecycleRegistry.c(o_2.ON_PAUSE);
                    }
                    if (owner.c == 0 && owner.e) {
                        lifecycleRegistry.c(o_2.ON_STOP);
                        owner.f = true;
                    }
                    return;
                }
            case 1:
                {
                    activity.PendingRunnableSlot slot = (activity.PendingRunnableSlot) d;
                    Runnable pending = slot.pending;
                    if (pending != null) {
                        pending.run();
                        // The slot is cleared only after the runnable returns, so a later run does
                        // nothing. If pending.run() throws, the slot keeps its value.
                        slot.pending = null;
                    }
                    return;
                }
            case 2:
                {
                    // Asks the input method service to show the soft keyboard for this view, with
                    // flags 0.
                    View view = (View) d;
                    ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                    return;
                }
            case 3:
                {
                    player.PlayerEngine engine = (player.PlayerEngine) d;
                    util.ThreadBoundValue sessionState = engine.audioSessionState;
                    Context context = engine.context;
                    String deviceSummary = util.DeviceInfo.summary;
                    int generateAudioSessionId = audio.AudioServices.getAudioManager(context).generateAudioSessionId();
                    // A result of -1 from generateAudioSessionId is stored as 0.
                    if (generateAudioSessionId == -1) {
                        generateAudioSessionId = 0;
                    }
                    sessionState.getClass();
                    // Reads the current value from whichever side matches the calling thread. On
                    // the owner handler's looper it reads ownerValue. Otherwise checkState
                    // requires the caller handler's looper, and callerValue is read.
                    Looper looper = Looper.myLooper();
                    Object currentValue;
                    if (looper == ((util.LoopHandler) sessionState.ownerHandler).handler.getLooper()) {
                        currentValue = sessionState.ownerValue;
                    } else {
                        common.Checks.checkState(looper != ((util.LoopHandler) sessionState.callerHandler).handler.getLooper() ? false : expected);
                        currentValue = sessionState.callerValue;
                    }
                    // Only a changed id is propagated. callerValue is set at once, and a
                    // ValueUpdate is posted to the owner side if its thread is still alive.
                    // Message 40, carrying the id as its first argument, goes to the front of the
                    // engine's internal handler queue so it is handled ahead of pending messages.
                    if (((Integer) currentValue).intValue() != generateAudioSessionId) {
                        Integer sessionId = (Integer) (sessionState.callerValue = generateAudioSessionId);
                        util.ValueUpdate update = new util.ValueUpdate(sessionState, sessionId, 0);
                        util.LoopHandler ownerHandler = (util.LoopHandler) sessionState.ownerHandler;
                        if (ownerHandler.handler.getLooper().getThread().isAlive()) {
                            ownerHandler.post(update);
                        }
                        util.LoopHandler internalHandler = engine.internal.handler;
                        util.PooledMessage pooled = internalHandler.obtainMessageWithArgs(40, generateAudioSessionId, 0);
                        Handler handler = internalHandler.handler;
                        Message message = pooled.message;
                        message.getClass();
                        handler.sendMessageAtFrontOfQueue(message);
                        // The pooled wrapper is recycled only after its Message has been sent.
                        pooled.recycle();
                    }
                    return;
                }
            case 4:
                {
                    analytics.EventCollector collector = ((player.PlaybackLoop) d).eventCollector;
                    // Sends event 1034, stamped with the current event time.
                    collector.sendEvent(collector.currentEventTime(), 1034, new analytics.EventCallback(2));
                    return;
                }
            case 5:
                {
                    QueuedMessage message = (QueuedMessage) d;
                    try {
                        if (false) {
                            throw (player.PlaybackFailure) null;
                        }
                        synchronized (message) {}
                        try {
                            // Calls the target with the message's type and payload.
                            // markProcessed(true) sits in finally, so the message is marked
                            // processed even when handleMessage throws. A PlaybackFailure is
                            // logged and rethrown wrapped in a RuntimeException.
                            message.target.handleMessage(message.type, message.payload);
                        } finally {
                            message.markProcessed(true);
                        }
                        return;
                    } catch (player.PlaybackFailure failure) {
                        util.Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
                        throw new RuntimeException(failure);
                    }
                }
            case 6:
                {
                    analytics.EventCollector collector = (analytics.EventCollector) d;
                    // The same EventStamp both stamps event 1028 and is passed into its callback.
                    // The listener list is flushed afterwards.
                    analytics.EventStamp eventTime = collector.currentEventTime();
                    collector.sendEvent(eventTime, 1028, new androidx.media3.decoder.ffmpeg.a_2(8, eventTime));
                    collector.listeners.flush();
                    return;
                }
            case 7:
                ((core.DeferredAction) d).execute();
                return;
            case 8:
                {
                    util.ListenerList listeners = (util.ListenerList) d;
                    listeners.getClass();
                    // The event is sent only on the list's owner thread. Called from any other
                    // thread, this task does nothing.
                    if (Thread.currentThread() == listeners.ownerThread) {
                        listeners.sendEvent(-1, new analytics.ListenerCallback(8));
                    }
                    return;
                }
            case 9:
                {
                    core.StallWatcher watcher = (core.StallWatcher) d;
                    // The delegate is reset and elapsedTime zeroed once elapsedTime reaches
                    // 300000. For example, 299999 leaves both untouched, while 300000 triggers the
                    // reset.
                    if (watcher.elapsedTime >= 300000L) {
                        watcher.delegate.reset();
                        watcher.elapsedTime = 0L;
                    }
                    return;
                }
            case 10:
                ((g0_2) d).S();
                return;
            case 11:
                ((B0) d).o();
                return;
            case 12:
                Ib.a((Ib) d);
                return;
            case 13:
                ((io.appmetrica.analytics.impl.e_2) d).a();
                return;
            case 14:
                t2_2.a((t2_2) d);
                return;
            case 15:
                y1_2.a((Object[]) d);
                return;
            case 16:
                ((y1_2) d).e();
                return;
            case 17:
                ((views.Refresher) d).refresh(false);
                return;
            case 18:
                ((views.Updater) d).update();
                return;
            case 19:
                ((PlayerView) d).invalidate();
                return;
            case 20:
                {
                    codec.PendingFlush pendingFlush = (codec.PendingFlush) d;
                    Object lock;
                    lock = pendingFlush.lock;
                    // Under the lock, a flush that is not shut down has its pending count
                    // decremented. Reaching exactly zero completes it, while going below zero
                    // records an IllegalStateException in error instead. For example, a count of 1
                    // becomes 0 and completes, and a count of 0 becomes -1 and records the error.
                    // The inner synchronized re-enters the same monitor, which Java allows.
                    synchronized (lock) {
                        if (!pendingFlush.shutDown) {
                            long remaining = pendingFlush.pendingCount -= 1L;
                            if (remaining <= 0L) {
                                if (remaining < 0L) {
                                    IllegalStateException error = new IllegalStateException();
                                    synchronized (pendingFlush.lock) {
                                        pendingFlush.error = error;
                                    }
                                } else {
                                    pendingFlush.complete();
                                }
                            }
                        }
                    }
                    return;
                }
            case 21:
                a();
                return;
            case 22:
                {
                    ((HandlerThread) d).quit();
                    return;
                }
            case 23:
                {
                    Iterator iterator = ((registry.ObserverSet) d).entries.iterator();
                    if (iterator.hasNext()) {
                        iterator.next().getClass();
                        throw new ClassCastException();
                    }
                    return;
                }
            case 24:
                {
                    selection.TrackChooser chooser = (selection.TrackChooser) d;
                    // Message 10 is sent to the playback loop only when all of these hold: the
                    // parameters constrain to device audio, the platform is API 32 or later, a
                    // spatializer state exists and is enabled, and a playback loop is attached.
                    if (chooser.parameters.constrainToDeviceAudio && Build.VERSION.SDK_INT >= 32) {
                        spatial.SpatializerState spatializer = chooser.spatializer;
                        if (spatializer != null && spatializer.enabled) {
                            player.PlaybackLoop playbackLoop = chooser.playbackLoop;
                            if (playbackLoop != null) {
                                playbackLoop.handler.obtainMessage(10, null).sendToTarget();
                            }
                        }
                    }
                    return;
                }
            case 25:
                {
                    ((playback.NoOpTarget) d).getClass();
                    return;
                }
            case 26:
                ((as4) d).b();
                return;
            case 27:
                bs5.a((bs5) d);
                return;
            case 28:
                dc5.a((ec5) d);
                return;
            // Every kind without its own case reaches here, including negative values and values
            // above 28, and d is cast to dv0.
            default:
                dv0.a((dv0) d);
                return;
        }
    }

    /**
     * Fixes the kind at 4, so run() sends event 1034 through this loop's event collector.
     */
    public d0_2(player.PlaybackLoop playbackLoop, int variant) {
        c = 4;
        d = playbackLoop;
    }

    /**
     * Fixes the kind at 5 and stores only the message, so run() delivers that message to its
     * target.
     */
    public d0_2(player.PlaybackLoop playbackLoop, QueuedMessage message) {
        c = 5;
        d = message;
    }
}
