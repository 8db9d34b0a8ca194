/*
 * Coroutine body that gets the device identity for HomeActivity or asks the app for access through
 * CloudSyncManager, chosen by kind. For kind 0 with force set, one failure with error code E4 can
 * be recovered. This needs a current software key file, no mac or key entry in the store, and a
 * failing keystore probe; the key file is then cleared and the identity read again. Any other
 * failure or unmet condition rethrows the original exception. Kind 1 passes the force flag to
 * checkAccess.
 */
package app.ui;

import android.content.SharedPreferences;

import app.background.DeviceIdentity;
import app.background.DeviceStore;
import app.background.KeyStoreCipher;
import app.background.SoftwareKeyFile;
import dev.valvitix.prototype.HomeActivity;
import app.util3.DrawableUtil;

public final class KeyVerifyCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Kind 0 uses it to allow E4 recovery; kind 1 passes it to checkAccess.
     */
    public final boolean force;
    public final Object host;
    public final int kind;

    public KeyVerifyCoroutine(Object host, boolean z, kotlin.coroutines.Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.host = host;
        this.force = z;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        int i = this.kind;
        boolean z = this.force;
        Object obj2 = this.host;
        switch (i) {
            case 0:
                return new KeyVerifyCoroutine((HomeActivity) obj2, z, continuation, 0);
            default:
                return new KeyVerifyCoroutine((CloudSyncManager) obj2, z, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((KeyVerifyCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((KeyVerifyCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                kotlin.ResultKt.throwOnFailure(obj);
                // A new DeviceStore of mode 0 over the activity is built on each run.
                DeviceStore deviceStore = new DeviceStore((HomeActivity) this.host, 0);
                DeviceIdentity identity;
                if (this.force) {
                    try {
                        identity = deviceStore.deviceIdentity();
                    } catch (Exception e) {
                        // Only the E4 code is handled; any other error code escapes unchanged.
                        if (!DrawableUtil.getErrorCode(e).equals("E4")) {
                            throw e;
                        }
                        SoftwareKeyFile keyFile = SoftwareKeyFile.Companion.getCurrent();
                        if (keyFile == null) {
                            throw e;
                        }
                        // Recover only when no key is stored and the keystore probe fails.
                        synchronized (DeviceStore.Companion.getLock()) {
                            // The prefs check, probe and clear run under DeviceStore's shared
                            // lock, so other code holding that lock cannot store a key between the
                            // check and the clear.
                            SharedPreferences prefs = (SharedPreferences) deviceStore.getStore();
                            if (prefs.contains("mac") || prefs.contains("key")) {
                                throw e;
                            }
                            Object probe;
                            try {
                                // A thrown Throwable becomes a Result failure value instead of
                                // propagating.
                                probe = new KeyStoreCipher().encrypt("probe");
                            } catch (Throwable t) {
                                probe = kotlin.ResultKt.createFailure(t);
                            }
                            // Only a kotlin.Result.Failure probe result lets recovery continue. Any other result
                            // rethrows the original error.
                            if (!(probe instanceof kotlin.Result.Failure)) {
                                throw e;
                            }
                            // If clearing the key file reports false, the original error is
                            // rethrown and no retry happens.
                            if (!keyFile.clear()) {
                                throw e;
                            }
                        }
                        // The retry runs after the lock is released. If it fails again, the new
                        // exception propagates with no second recovery.
                        identity = deviceStore.deviceIdentity();
                    }
                } else {
                    identity = deviceStore.deviceIdentity();
                }
                return identity;
            default:
                kotlin.ResultKt.throwOnFailure(obj);
                return ((CloudSyncManager) this.host).getApp().checkAccess(this.force);
        }
    }
}
