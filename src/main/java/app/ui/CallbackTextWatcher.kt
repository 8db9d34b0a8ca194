package app.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * A text watcher acting after each change. [kind] 0 forwards the changed
 * text to the callback in [target]; any other kind sets the
 * [Ref.BooleanRef] in [target].
 */
class CallbackTextWatcher(
    val kind: Int,
    val target: Any,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Non-zero kinds only record that a change happened and never read the text.
        when (kind) {
            // Null text is passed on as an empty string. A target of the wrong type throws
            // ClassCastException.
            0 -> @Suppress("UNCHECKED_CAST") (target as (String) -> Unit).invoke(s?.toString().orEmpty())
            else -> (target as Ref.BooleanRef).element = true
        }
    }
}
