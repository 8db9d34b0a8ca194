/*
 * Runs one of several small deferred jobs, picked by type, on whatever thread executes it. Target
 * and payload are untyped, and each branch casts them to the pair it expects, so every type must
 * be built with matching objects. Branches handle PlayerActivity network and focus callbacks, pass
 * player events and state to listeners, and apply a state update and post it to a looper. Others
 * register for and classify connectivity changes, release a wake lock on a helper thread, or swap
 * the video output surface. Type 10 schedules type 11, which does the actual wake lock release.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.view.Surface;

import androidx.media3.exoplayer.ExoPlayer;

import dev.valvitix.prototype.PlayerActivity;
import app.importstate.SourceHelper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeferredTaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value without its own case, such as 12, runs the surface swap
     * branch.
     */
    public final int type;
    public final Object target;
    public final Object payload;

    /**
     * Builds a type 5 task from the holder and value; the marker argument is not stored.
     */
    public DeferredTaskRunnable(n4.e_2 holder, v0.r_2 value, c1.d_2 marker) {
        this.type = 5;
        this.target = holder;
        this.payload = value;
    }

    public DeferredTaskRunnable(int type, Object target, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                PlayerActivity.onNetworkChanged((PlayerActivity) this.target, (Network) this.payload, false);
                return;
            case 1:
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                // Focus is restored only while the activity still uses the same player instance
                // that was captured, so a task queued for a player that has since been replaced
                // does nothing.
                if (playerActivity.player == ((ExoPlayer) this.payload)) {
                    playerActivity.restoreFocus(true);
                    return;
                }
                return;
            case 2:
                SourceHelper sourceHelper = (SourceHelper) this.target;
                // The info goes to the i field of the helper's secondary object, which must be an
                // x1.d_2.
                v0.g1_2 info = (v0.g1_2) this.payload;
                ((x1.d_2) sourceHelper.secondary).i.a(info);
                return;
            case 3:
                n4.e_2 eventHolder = (n4.e_2) this.target;
                String str = (String) this.payload;
                // The player is reached through the holder's e field. The event object from E() is
                // used both to raise code 1019 on the player's u collector and as the first
                // argument of the d1.d_2 that carries the string.
                c1.c0_2 componentListener = (c1.c0_2) eventHolder.e;
                d1.k_2 collector = componentListener.c.u;
                d1.a_2 event = collector.E();
                collector.F(event, 1019, new d1.d_2(event, str, 1));
                return;
            case 4:
                n4.e_2 eventHolder2 = (n4.e_2) this.target;
                v0.g1_2 info2 = (v0.g1_2) this.payload;
                c1.c0_2 componentListener2 = (c1.c0_2) eventHolder2.e;
                c1.i0_2 player = componentListener2.c;
                // The info is stored on the player before code 25 is sent through o, so the stored
                // field already holds it when the c1.b0_2 event goes out.
                player.n0 = info2;
                player.o.e(25, new c1.b0_2(info2));
                return;
            case 5:
                n4.e_2 eventHolder3 = (n4.e_2) this.target;
                v0.r_2 value = (v0.r_2) this.payload;
                c1.c0_2 componentListener3 = (c1.c0_2) eventHolder3.e;
                c1.i0_2 player2 = componentListener3.c;
                // Stores the value on the player, then raises code 1017 on its collector; the
                // d1.e_2 event object does not carry the value itself.
                player2.U = value;
                d1.k_2 collector2 = player2.u;
                collector2.F(collector2.E(), 1017, new d1.e_2(17));
                return;
            case 6:
                n4.e_2 eventHolder4 = (n4.e_2) this.target;
                c1.b_2 partial = (c1.b_2) this.payload;
                c1.c0_2 componentListener4 = (c1.c0_2) eventHolder4.e;
                n4.e_2.b(componentListener4.c.I, partial);
                return;
            case 7:
                y0.c_2 stateHolder = (y0.c_2) this.target;
                // The function result replaces stateHolder.f at once, on the running thread,
                // before any dispatch.
                Object updated = stateHolder.f = ((c1.w_2) this.payload).apply(stateHolder.f);
                y0.b_2 stateUpdate = new y0.b_2(stateHolder, updated, 1);
                y0.e0_2 dispatcher = (y0.e0_2) stateHolder.c;
                // If the dispatcher's looper thread has ended, the posted update is skipped; the
                // new value in f is kept either way.
                if (dispatcher.a.getLooper().getThread().isAlive()) {
                    dispatcher.e(stateUpdate);
                    return;
                }
                return;
            case 8:
                y0.r_2 networkMonitor = (y0.r_2) this.target;
                Context context = (Context) this.payload;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(new e1.f_2(1, networkMonitor), intentFilter);
                return;
            case 9:
                e1.f_2 networkReceiver = (e1.f_2) this.target;
                Context context2 = (Context) this.payload;
                y0.r_2 networkMonitor2 = (y0.r_2) networkReceiver.b;
                ConnectivityManager connectivityManager = (ConnectivityManager) context2.getSystemService("connectivity");
                // Category passed to the monitor. It stays 0 when there is no ConnectivityManager
                // or when reading the network info throws.
                int i5 = 0;
                if (connectivityManager != null) {
                    try {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            i5 = 1;
                        } else {
                            // Maps the network type to a category, using the subtype as well for
                            // types 0, 4 and 5. For example, type 1 gives 2, type 0 with subtype
                            // 13 gives 5, type 0 with subtype 1 gives 3, and an unlisted type
                            // gives 8.
                            switch (activeNetworkInfo.getType()) {
                                case 0:
                                case 4:
                                case 5:
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case 1:
                                        case 2:
                                            i5 = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            i5 = 4;
                                            break;
                                        case 13:
                                            i5 = 5;
                                            break;
                                        case 18:
                                            i5 = 2;
                                            break;
                                        case 20:
                                            // Subtype 20 gives 9 only on API 29 and later; on
                                            // older releases the break leaves the category at 0.
                                            if (Build.VERSION.SDK_INT >= 29) {
                                                i5 = 9;
                                            }
                                            break;
                                        default:
                                            i5 = 6;
                                            break;
                                    }
                                    break;
                                case 1:
                                    i5 = 2;
                                    break;
                                case 6:
                                    i5 = 5;
                                    break;
                                case 9:
                                    i5 = 7;
                                    break;
                                default:
                                    i5 = 8;
                                    break;
                            }
                        }
                    } catch (SecurityException ignored) {
                        // Without permission the network type stays unknown.
                    }
                }
                // On API 31 and later, a category of 5 is not passed to c; y0.p_2.a gets the
                // context and monitor instead. For example, type 6 on API 33 takes this path,
                // while the same type on API 30 calls c(5).
                if (Build.VERSION.SDK_INT >= 31 && i5 == 5) {
                    y0.p_2.a(context2, networkMonitor2);
                    return;
                } else {
                    networkMonitor2.c(i5);
                    return;
                }
            case 10:
                y0.l0_2 wakeLockManager = (y0.l0_2) this.target;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
                SourceHelper sourceHelper2 = wakeLockManager.a;
                // getClass here only forces a null check and throws NullPointerException if the
                // manager holds no helper.
                sourceHelper2.getClass();
                if (atomicBoolean.get()) {
                    // When the flag is set, the release runs on its own named thread as a type 11
                    // task with the same helper and flag; when it is clear, no thread starts.
                    new Thread(new DeferredTaskRunnable(11, sourceHelper2, atomicBoolean), "ExoPlayer:WakeLockManager").start();
                    return;
                }
                return;
            case 11:
                SourceHelper sourceHelper3 = (SourceHelper) this.target;
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.payload;
                // The flag is read again under the helper's lock, so a flag cleared after the
                // thread started stops the release; a null wake lock in secondary is skipped.
                synchronized (sourceHelper3) {
                    if (atomicBoolean2.get()) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) sourceHelper3.secondary;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                return;
            default:
                y1.l_2 videoSurfaceHolder = (y1.l_2) this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
                SurfaceTexture surfaceTexture2 = videoSurfaceHolder.i;
                Surface surface = videoSurfaceHolder.j;
                // The new Surface is stored and sent to every listener's player before the old
                // texture and surface are released, so each listener moves to the new surface
                // first.
                Surface surface2 = new Surface(surfaceTexture);
                videoSurfaceHolder.i = surfaceTexture;
                videoSurfaceHolder.j = surface2;
                for (c1.c0_2 next : (CopyOnWriteArrayList<c1.c0_2>) videoSurfaceHolder.c) {
                    next.c.u0(surface2);
                }
                if (surfaceTexture2 != null) {
                    surfaceTexture2.release();
                }
                if (surface != null) {
                    surface.release();
                    return;
                }
                return;
        }
    }
}
