package app.ui

import android.content.DialogInterface
import android.view.KeyEvent
import kotlin.jvm.internal.Ref

internal class BackKeyListener(private val callbackRef: Ref.ObjectRef<(() -> Unit)?>) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        val callback: (() -> Unit)? = callbackRef.element

        // With no callback set, false lets the dialog handle Back normally.
        if (keyCode != KeyEvent.KEYCODE_BACK || callback == null) {
            return false
        }
        // The callback fires once on release, and the press is consumed either way.
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            callback.invoke()
        }
        return true
    }
}
