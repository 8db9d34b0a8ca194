/*
 * Sends each finished text edit to the view model as the search query unless the shared
 * suppression flag is set; a null Editable becomes an empty query.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher

import dev.valvitix.prototype.MainActivity

import kotlin.jvm.internal.Ref

class SearchTextWatcher(
        private val suppressed: Ref.BooleanRef,
        private val activity: MainActivity,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (!suppressed.element) {
                activity.viewModel.setSearchQuery(s?.toString().orEmpty())
            }
        }
    }
