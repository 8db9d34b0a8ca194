/*
 * One dismiss listener serves several screens: `kind` picks the activity that `target` is cast to
 * and how `payload` is read. Kinds 1–5 clear that activity's dialog reference, but only if it
 * still points to the dialog being dismissed. Kind 0 also decides whether the backup screen goes
 * on to recovery, and any other kind removes a lifecycle observer. `target` and `payload` must
 * match the types that `kind` casts them to, or the cast throws.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.ChannelOrderActivity
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.ParentalActivity
import kotlin.jvm.internal.Ref

class DismissHandler(
    val target: ThemedBaseActivity,
    val payload: Any,
    val kind: Int,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                val activity = target as BackupActivity
                // The caller sets this shared flag when the dismissal should not start recovery.
                // While its element stays false, recovery may start below.
                val launchRestore = payload as Ref.BooleanRef
                activity.secondaryDialog = null
                activity.stateHolder = null
                // Recovery starts only if the flag is false, the activity is not being recreated
                // for a configuration change, and the presenter is in the READY phase. This stops
                // a rotation from starting recovery.
                if (!launchRestore.element && !activity.isChangingConfigurations &&
                    activity.presenter.state.value.phase == BackupPhase.READY
                ) {
                    activity.presenter.startRecovery()
                }
                // Focus returns to the action button on every dismiss, whether or not recovery
                // started.
                activity.focusActionButton()
            }
            1 -> {
                val activity = target as ChannelOrderActivity
                val current = payload as AlertDialog
                // The identity check keeps a newer dialog, shown after this one, from being
                // cleared when the older one is dismissed.
                if (activity.dialog === current) activity.dialog = null
            }
            2 -> {
                val activity = target as CloudManagementActivity
                val current = payload as AlertDialog
                if (activity.dialog === current) activity.dialog = null
            }
            3 -> {
                val activity = target as DiagnosticActivity
                val current = payload as AlertDialog
                if (activity.currentDialog === current) activity.currentDialog = null
                // The cache action is refreshed on every dismiss, even when the stored reference
                // pointed to another dialog.
                activity.updateCacheAction()
            }
            4 -> {
                val activity = target as HomeActivity
                val current = payload as AlertDialog
                if (activity.activeDialog === current) activity.activeDialog = null
            }
            5 -> {
                val activity = target as ParentalActivity
                val current = payload as AlertDialog
                if (activity.confirmDialog === current) activity.confirmDialog = null
            }
            else -> {
                val activity = target as HomeActivity
                val observer = payload as LifecycleObserverCallback
                // Any kind other than 0 to 5 lands here, so `payload` must then be an observer
                // registered on the home activity's lifecycle.
                activity.lifecycle.removeObserver(observer)
            }
        }
    }
}
