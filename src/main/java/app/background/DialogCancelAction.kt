/*
 * Handles cancellation of a dialog, with the action code choosing the behaviour; target and extra
 * must have the types that the branch casts them to, or the cancel throws ClassCastException.
 */
package app.background

import android.content.DialogInterface
import app.importstate.SourceRequest
import dev.valvitix.prototype.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class DialogCancelAction(
    private val action: Int,
    private val target: Any,
    private val extra: Any
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {

        when (action) {

            0 -> {

                val ref = target as Ref.ObjectRef<*>

                val cb = extra as Function0<*>

                val token = ref.element as AtomicBoolean?

                token?.set(false)
                // The token is cleared before the callback runs, so the callback already sees it
                // as false. A null element skips the clear.
                cb.invoke()
            }

            else -> {
                // Every action other than 0 ends up here and declines the prompt that matches the
                // request's nonce.
                val activity = target as MainActivity
                val request = extra as SourceRequest
                activity.viewModel.respondToPrompt(request.nonce, false)
            }
        }
    }
}
