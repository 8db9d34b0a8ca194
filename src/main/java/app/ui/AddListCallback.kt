/*
 * Routes a value to one field of the activity's save object, chosen by index. Indices 0–4 cast the
 * value to String and store it as name, url, username, password or epgUrl. Any other index treats
 * the value as a back-press callback.
 */
package app.ui

import androidx.activity.OnBackPressedCallback
import dev.valvitix.prototype.AddListActivity

class AddListCallback(private val activity: AddListActivity, private val index: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (index) {
            // A value that is not a String makes this cast throw ClassCastException.
            0 -> activity.save.name = value as String
            1 -> activity.save.url = value as String
            2 -> activity.save.username = value as String
            3 -> activity.save.password = value as String
            4 -> activity.save.epgUrl = value as String
            else -> {
                value as OnBackPressedCallback
                // The activity finishes only when no save is in progress. While saving, this
                // branch does nothing.
                if (!activity.save.state.value.saving) {
                    activity.finish()
                }
            }
        }
    }
}
