/*
 * Runs one of five actions on a ChannelOrderActivity when invoked as a no-argument function,
 * picked by the action number given at construction: 0 finishes the activity, 1 shows a
 * single-choice category dialog, 2 shows a reset confirmation dialog, 3 calls moveSelection(-1)
 * and any other value calls moveSelection(1).
 */
package app.ui

import app.background.DialogClickAction
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.ChannelOrderActivity

class ChannelOrderLambda(
    private val activity: ChannelOrderActivity,
    private val action: Int
) : () -> Unit {

    override fun invoke() {
        when (action) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // The cast throws unless the state value is a non-null PageState, and a null page
                // makes the action do nothing.
                val page = (activity.viewModel.state.value as PageState).page
                if (page != null) {

                    // A null entry stands for "all categories"
                    val categoryChoices = CommonUtils.singletonList2(null) + page.categories
                    val categoryLabels = categoryChoices.map { category ->
                        category?.toString() ?: activity.getString(R.string.order_all_categories)
                    }.toTypedArray<CharSequence>()

                    // The checked row is the index of page.category. With categories [A, B] and
                    // category B, the choices are [null, A, B] and row 2 is checked, while a null
                    // category checks row 0.
                    val dialogBuilder = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.order_category)
                        .setSingleChoiceItems(
                            categoryLabels,
                            categoryChoices.indexOf(page.category),
                            DialogClickAction(2, activity, categoryChoices)
                        )
                           .setNegativeButton(R.string.cancel, null)
                    ChannelOrderActivity.showDialog(activity, dialogBuilder)
                }
            }
            2 -> {
                val page = (activity.viewModel.state.value as PageState).page
                if (page != null) {
                    val dialogBuilder = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.order_reset)
                        .setMessage(R.string.order_reset_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.continue_action, DialogClickAction(1, activity, page))
                    ChannelOrderActivity.showDialog(activity, dialogBuilder)
                    // Cancel gets focus once showDialog has run, so Continue needs an explicit
                    // move. Nothing is focused if activity.dialog is still null.
                    activity.dialog?.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
                }
            }
            3 -> {
                activity.viewModel.moveSelection(-1)
            }
            else -> {
                activity.viewModel.moveSelection(1)
            }
        }
    }
}
