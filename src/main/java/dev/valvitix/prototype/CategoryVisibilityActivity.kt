package dev.valvitix.prototype

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.lifecycleScope
import app.backup.CategoryVisibilitySnapshot
import app.ui.ActivityViewModelGetter
import app.ui.CategoryVisibilityAction
import app.ui.CategoryVisibilityCoroutine
import app.ui.DialogViews
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.CategoryVisibilityViewModel
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R
import kotlinx.coroutines.launch

/**
 * Settings' categories tile: the selected list's categories of one kind, each checked while shown.
 * Unchecking hides a category from the catalogue; "show all" clears the hidden set. StateCollector
 * kind 3 draws the view model's state.
 */
class CategoryVisibilityActivity : ThemedBaseActivity() {

    @JvmField
    val viewModel: Lazy<CategoryVisibilityViewModel> = ViewModelLazy(
        CategoryVisibilityViewModel::class,
        ActivityViewModelGetter(this, 1) as () -> ViewModelStore,
        ActivityViewModelGetter(this, 0) as () -> ViewModelProvider.Factory,
        ActivityViewModelGetter(this, 2) as () -> CreationExtras,
    )

    // The snapshot the list shows; the check changes and "show all" apply to it.
    @JvmField
    var pendingState: CategoryVisibilitySnapshot? = null
    var categoryKind = "live"
    var savedPosition = 0
    var savedTop = 0
    lateinit var contextLabel: TextView
    lateinit var status: TextView
    lateinit var list: ListView
    lateinit var showAll: Button
    lateinit var retry: Button
    lateinit var sectionViews: List<Pair<String, Button>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = DialogViews.createRootLayout(this)
        DialogViews.addBottomSpaced(
            content,
            DialogViews.createBodyText(this, getString(R.string.settings_categories_tile), 26f)
                .also(DialogViews::makeHeading),
        )
        contextLabel = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(content, contextLabel)
        val sections = LinearLayout(this)
        sectionViews = listOf(
            "live" to R.string.list_landing_tv,
            "movie" to R.string.movies_library,
            "series" to R.string.series_library,
        ).map { (kind, label) ->
            kind to DialogViews.createButton(this, label) { selectKind(kind) }
                .also { DialogViews.addWeighted(sections, it, 1f) }
        }
        DialogViews.addBottomSpaced(content, sections)
        val spinner = LoadingSpinnerView(this, 42, false)
        DialogViews.addBottomSpaced(content, spinner)
        status = DialogViews.createTextView(this, "", 15f, DialogViews.textColor)
        DialogViews.addBottomSpaced(content, status)
        retry = DialogViews.createButton(this, R.string.retry, CategoryVisibilityAction(this, 1))
        DialogViews.addBottomSpaced(content, retry)
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.setOnItemClickListener { _, _, position, _ ->
            val snapshot = pendingState ?: return@setOnItemClickListener
            savedPosition = list.firstVisiblePosition
            savedTop = list.getChildAt(0)?.top ?: 0
            // A checked row is shown; unchecking it hides the category.
            viewModel.value.setCategoryHidden(snapshot, snapshot.categories[position], !list.isItemChecked(position))
        }
        content.addView(list, LinearLayout.LayoutParams(-1, DialogViews.dpToPx(this, 360)))
        showAll = DialogViews.createButton(this, R.string.category_visibility_show_all, CategoryVisibilityAction(this, 0))
        DialogViews.addBottomSpaced(content, showAll)
        DialogViews.addBottomSpaced(
            content,
            DialogViews.createButton(this, R.string.cloud_back, CategoryVisibilityAction(this, 2))
                .also { DialogViews.styleButton(it, true) },
        )
        setContentView(ScrollView(this).apply {
            isFocusable = false
            isFillViewport = true
            background = StyleBackgroundDrawable(this@CategoryVisibilityActivity, NavTarget.SECTIONS)
            addView(content)
        })
        lifecycleScope.launch(block = CategoryVisibilityCoroutine(this, spinner, 1))
        loadCategories()
    }

    private fun selectKind(kind: String) {
        if (kind == categoryKind) return
        categoryKind = kind
        savedPosition = 0
        savedTop = 0
        loadCategories()
    }

    fun loadCategories() = viewModel.value.loadCategories(categoryKind)

    companion object {
        /** Read by CategoryVisibilityAction; unused otherwise. */
        const val DEFAULT_CODE = 0
    }
}
