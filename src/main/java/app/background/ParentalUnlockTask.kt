package app.background

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import app.base.LifecycleHost
import com.valvitix.direct.R
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One attempt at the parental PIN gate: the PIN is checked off the main thread
 * (BackgroundTaskCoroutine.checkParentalPin: five misses block for 60 s), then the dialog closes
 * and [onUnlocked] runs, or the dialog says why it stays locked.
 */
class ParentalUnlockTask(
    private val active: AtomicBoolean,
    private val dialog: AlertDialog,
    private val activity: LifecycleHost,
    private val onUnlocked: () -> Boolean,
    private val input: EditText,
    private val token: Ref.ObjectRef<AtomicBoolean?>,
    private val running: Ref.BooleanRef,
    private val button: Button,
    private val lock: ParentalLock,
    private val pin: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failure while checking counts as a wrong PIN; only cancellation propagates.
        val unlocked = try {
            withContext(Dispatchers.IO) { BackgroundTaskCoroutine().checkParentalPin(lock, pin, active) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        running.element = false
        // A dismissed dialog, a stopped activity or a newer attempt clears or replaces the flag;
        // then the views are left alone.
        if (!active.get() || token.element !== active || !dialog.isShowing) return
        if (activity.isFinishing || activity.isDestroyed) return
        if (unlocked) {
            dialog.dismiss()
            onUnlocked()
            return
        }
        val blocked = synchronized(ParentalLock.LOCK) {
            System.currentTimeMillis() < lock.prefs.getLong("blocked", 0L)
        }
        // The attempts left are those before the fifth miss blocks the PIN.
        input.error = if (blocked) activity.getString(R.string.list_pin_locked)
        else activity.getString(R.string.list_pin_wrong, 5 - lock.prefs.getInt("attempts", 0))
        button.isEnabled = true
        input.isEnabled = true
        input.requestFocus()
    }
}
