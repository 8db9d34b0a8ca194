/*
 * Runs one of three list menu actions on AddListActivity, chosen by kind. Kind 0 prompts for the
 * list's PIN. Kind 1 opens the icon picker for the list's style, or shows a premium notice to
 * users who are not premium. Other kinds create a PIN when the list has none, or else prompt for
 * the existing one. Each dialog gets a listener object that carries out the follow-up step.
 */
package app.ui

import app.listeners.EmailSupportListener
import app.listpin.PinStore
import app.util.CommonUtils
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import kotlin.jvm.internal.Ref
import app.ui.IconGlyph as ListIcon

class ListMenuAction(
    val activity: AddListActivity,
    val listName: String?,
    val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                val addListActivity = activity
                // The prompt is skipped when listName is null, when the view model has no source,
                // or while it is loading or saving.
                if (listName != null && addListActivity.viewModel.source != null &&
                    !addListActivity.viewModel.uiStateReader.value.loading &&
                    !addListActivity.viewModel.uiStateReader.value.saving) {
                    CommonUtils.showPinPrompt(
                        addListActivity, listName, false, AddListActionLambda(
                            addListActivity, 1
                        )
                    )
                }
            }

            1 -> {
                val addListActivity = activity
                // Non-premium users see only the notice, and the early return keeps the icon
                // picker from opening.
                if (!AppHelpers.isPremiumUser(addListActivity)) {
                    DialogViews.styleDialog(
                        DialogViews.createDialogBuilder(addListActivity)
                            .setTitle(R.string.list_style_button)
                            .setMessage(R.string.list_style_premium_required)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(
                                R.string.accent_see_edition, EditionClickListener(
                                    addListActivity, 1
                                )
                            ).create(), true
                    )
                    return Unit
                }
                // Shared with the dialog listeners, which update the chosen icon.
                val listStyle = Ref.ObjectRef<ListIcon?>()
                // Looks up the style stored under the list name in the list_styles preferences. If
                // there is no entry, or parseListStyle yields null, element stays null.
                listStyle.element = addListActivity.applicationContext.getSharedPreferences(
                    "list_styles", 0
                ).getString(listName, null).let { stored ->
                    val style = AppHelpers.parseListStyle(
                        stored
                    )
                    style?.icon
                }
                val predefinedIconChoices = CommonUtils.singletonList2(
                    addListActivity.getString(
                        R.string.list_style_none
                    )
                )
                val iconChoicesLabels = ListIcon.entries.map { icon ->
                    addListActivity.getString(
                        icon.labelRes
                    )
                }
                // The "none" label comes first, so index 0 means no icon and icon ordinal i sits
                // at index i+1; for example, ordinal 2 appears at index 3.
                val finalIconChoices = predefinedIconChoices + iconChoicesLabels
                val iconName = finalIconChoices.map { it.toString() }.toTypedArray()
                // The initially checked item is the stored icon's ordinal plus one, or 0 when no
                // icon is stored, which matches the offset above.
                DialogViews.styleDialog(
                    DialogViews.createDialogBuilder(addListActivity).setTitle(
                        R.string.list_style_icon_title
                    ).setSingleChoiceItems(
                        iconName, listStyle.element?.ordinal?.plus(1) ?: 0,
                        ChoiceClickListener3(listStyle, ListIcon.entries, 2)
                    ).setNegativeButton(android.R.string.cancel, null).setPositiveButton(
                        R.string.list_style_next, ChoiceClickListener(
                            listStyle, addListActivity, listName, 1
                        )
                    ).create(), true
                )
            }

            else -> {
                val addListActivity = activity
                // Nothing happens without a list name.
                val listName = listName ?: return
                val registeredPinStore: PinStore = (addListActivity.application as dev.valvitix.prototype.GrnApplication).pinStore
                // The PIN store comes from the application object, so the check reads the same
                // store for every activity.
                if (!registeredPinStore.hasPin(listName)) {
                    CommonUtils.showSetPinDialog(addListActivity, listName, registeredPinStore)
                } else {
                    CommonUtils.showPinPrompt(
                        addListActivity, listName, false, EmailSupportListener(
                            3, addListActivity, listName
                        )
                    )
                }
            }
        }
        return Unit
    }
}
