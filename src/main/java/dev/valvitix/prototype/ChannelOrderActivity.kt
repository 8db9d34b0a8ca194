package dev.valvitix.prototype

import android.app.AlertDialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.ui.ChannelOrderItemClickListener
import app.ui.ChannelOrderLambda
import app.ui.ChannelOrderViewModelSource
import app.ui.DialogViews
import app.ui.DismissHandler
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.ChannelOrderViewModel
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import app.ui.UiStateControllerCoroutine
import com.valvitix.direct.R
import kotlinx.coroutines.launch

/**
 * Settings' channel order tile: one page of the selected list's live channels, 100 rows at a time,
 * in one category or all of them. Choosing a row offers to move it up, down, to the top or to the
 * bottom; reset restores the list's own order. OrderListBinder draws the view model's state.
 */
class ChannelOrderActivity : ThemedBaseActivity() {

    internal val viewModel: ChannelOrderViewModel by ViewModelLazy(
        ChannelOrderViewModel::class,
        ChannelOrderViewModelSource(this, 1) as () -> ViewModelStore,
        ChannelOrderViewModelSource(this, 0) as () -> ViewModelProvider.Factory,
        ChannelOrderViewModelSource(this, 2) as () -> CreationExtras,
    )

    // The dialog showing now; DismissHandler kind 1 clears it.
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(
            content,
            DialogViews.createBodyText(this, getString(R.string.order_title), 26f).also(DialogViews::makeHeading),
        )
        val title = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(content, title)
        DialogViews.addBottomSpaced(content, DialogViews.createButton(this, R.string.order_category, ChannelOrderLambda(this, 1)))
        val spinner = LoadingSpinnerView(this, 42, false)
        DialogViews.addBottomSpaced(content, spinner)
        val placeholder = DialogViews.createTextView(this, "", 15f, DialogViews.textColor)
        DialogViews.addBottomSpaced(content, placeholder)
        val emptyHelp = DialogViews.createTextView(this, getString(R.string.empty_playlist), 15f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(content, emptyHelp)
        val list = ListView(this)
        list.onItemClickListener = ChannelOrderItemClickListener(this)
        content.addView(list, LinearLayout.LayoutParams(-1, DialogViews.dpToPx(this, 360)))
        val pager = LinearLayout(this)
        val previous = DialogViews.createButton(this, R.string.previous, ChannelOrderLambda(this, 3))
        val next = DialogViews.createButton(this, R.string.next, ChannelOrderLambda(this, 4))
        DialogViews.addWeighted(pager, previous, 1f)
        DialogViews.addWeighted(pager, next, 1f)
        DialogViews.addBottomSpaced(content, pager)
        DialogViews.addBottomSpaced(content, DialogViews.createButton(this, R.string.order_reset, ChannelOrderLambda(this, 2)))
        DialogViews.addBottomSpaced(
            content,
            DialogViews.createButton(this, R.string.cloud_back, ChannelOrderLambda(this, 0))
                .also { DialogViews.styleButton(it, true) },
        )
        setContentView(ScrollView(this).apply {
            isFocusable = false
            isFillViewport = true
            background = StyleBackgroundDrawable(this@ChannelOrderActivity, NavTarget.SECTIONS)
            addView(content)
        })
        lifecycleScope.launch(
            block = UiStateControllerCoroutine(this, spinner, list, previous, next, title, placeholder, emptyHelp),
        )
        // The first page of all categories.
        if (viewModel.state.value.page == null) viewModel.selectGroup(0L, null)
    }

    override fun onStop() {
        dialog?.dismiss()
        dialog = null
        super.onStop()
    }

    companion object {
        /** Shows [builder]'s dialog in place of any other, and forgets it once it is dismissed. */
        fun showDialog(activity: ChannelOrderActivity, builder: AlertDialog.Builder) {
            activity.dialog?.dismiss()
            val dialog = builder.create()
            activity.dialog = dialog
            dialog.setOnDismissListener(DismissHandler(activity, dialog, 1))
            DialogViews.styleDialog(dialog, true)
        }
    }
}
