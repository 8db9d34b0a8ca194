package app.ui.categories

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.ViewCompat as AccessibilityUtil

import com.valvitix.direct.R

import java.io.Serializable

import app.listeners.MappingFunction


import app.ui.Category
import app.ui.ButtonViewHolder
import app.ui.ClickForwarder
import app.ui.DialogViews
import app.ui.KeyNavigationListener
import app.ui.ListDiffCallback

/**
 * The live part of CategoryListAdapter.kt: mode 1, the Category buttons of the live browser, the
 * only mode that project code constructs. Mode 0 is a copy of media3's player settings list
 * (SettingsFragment), which nothing in the app builds; CategoryListAdapter.kt stays as it came, out
 * of the build.
 */
class CategoryListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    val mode: Int
    var host: Any?
    val source: Any?
    val aux: Serializable?
    var items: Any?

    constructor(listener: ClickForwarder) : super() {
        mode = 1
        source = listener
        // Matches labels of the form "|code| description".
        aux = Regex("^\\|([^|\\r\\n]{1,12})\\|\\s*(\\S.*)\$")
        items = emptyList<Category>()
        host = MappingFunction(23)
    }

    override fun getItemCount(): Int = (items as List<*>).size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createButtonViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindButtonViewHolder(holder as ButtonViewHolder, position)

    private fun createButtonViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val button = DialogViews.createButton(
            group.context,
            R.string.categories,
            {},
        )

        // StateListDrawable uses the first state set that matches. The focused+selected and
        // pressed+selected entries must therefore stay before their single-state entries, and the
        // empty set must stay last as the catch-all. Pressed rows use the focused look.
        val background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
                createButtonDrawable(button, selected = true, focused = true),
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                createButtonDrawable(button, selected = false, focused = true),
            )
            addState(
                intArrayOf(android.R.attr.state_pressed, android.R.attr.state_selected),
                createButtonDrawable(button, selected = true, focused = true),
            )
            addState(
                intArrayOf(android.R.attr.state_pressed),
                createButtonDrawable(button, selected = false, focused = true),
            )
            addState(
                intArrayOf(android.R.attr.state_selected),
                createButtonDrawable(button, selected = true, focused = false),
            )
            addState(IntArray(0), ColorDrawable(Color.TRANSPARENT))
        }

        button.background = background
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        button.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = DialogViews.dpToPx(group.context, 4)
        }

        return ButtonViewHolder(button)
    }

    private fun bindButtonViewHolder(holder: ButtonViewHolder, position: Int) {
        val button = holder.button
        val item = (items as List<Category>)[position]
        val key = item.key
        val selected = item.selected
        // A null key is the all-categories entry and shows the localized label.
        val label = key ?: button.context.getString(R.string.all_categories)
        step(button, label, item, selected)
    }

    private fun step(button: Button, label: String, item: Category, selected: Boolean) {
        // A label like "|US| News" is shown as "US · News". The code must be 1 to 12 characters
        // with no pipe or line break, and the description must start with a non-space character;
        // otherwise the label is shown unchanged. The content description always keeps the raw
        // label.
        button.text = when (val match = (aux as Regex).matchEntire(label)) {
            null -> label
            else -> {
                val code = match.groupValues[1].trim()
                val description = match.groupValues[2]
                "$code · $description"
            }
        }
        button.contentDescription = label
        button.isSelected = selected
        button.typeface = Typeface.create(
            "sans-serif",
            if (selected) Typeface.BOLD else Typeface.NORMAL,
        )
        button.setTextColor(
            if (selected) {
                DialogViews.outlineColor
            } else {
                DialogViews.textColor
            },
        )
        AccessibilityUtil.setStateDescription(
            button,
            if (selected) {
                val context = button.context
                context.getString(R.string.live_category_selected)
            } else {
                null
            },
        )
        button.setOnClickListener {
            val forwarder = source as ClickForwarder
            forwarder.onItemClick(item)
        }
        button.setOnKeyListener(KeyNavigationListener(0, this))
    }

    fun updateCategories(
        currentCategory: String?,
        values: List<String>,
        allowNull: Boolean,
    ) {
        // The null-key entry, when allowed, always comes first and is selected only when no
        // category is current. For example, current "b" with values ["a","b"] and allowNull true
        // gives [null(false), a(false), b(true)]. A duplicate key in values yields two rows, and
        // both are selected if that key is current.
        val newItems = buildList {
            if (allowNull) {
                add(Category(key = null, selected = currentCategory == null))
            }
            values.mapTo(this) { key ->
                Category(key = key, selected = key == currentCategory)
            }
        }
        // If the new list equals the current one by Category equality, the diff and the dispatch
        // are skipped, so repeating the same selection causes no rebind.
        when (items) {
            newItems -> return
        }
        val previous = items
        val result = DiffUtil.calculateDiff(
            ListDiffCallback(
                previous as List<Category>,
                ArrayList(newItems),
                0,
            ),
        )
        // Items are replaced before dispatch, so getItemCount already reports the new size when
        // the diff's notify calls arrive.
        items = newItems
        result.dispatchUpdatesTo(AdapterListUpdateCallback(this))
    }

    companion object {
        @JvmStatic
        fun createButtonDrawable(
            button: Button,
            selected: Boolean,
            focused: Boolean,
        ): Drawable {
            val backgroundColor = if (focused) {
                DialogViews.pickColor(
                    BG_SURFACE_HOVER,
                    BG_SURFACE_HOVER_DARK,
                )
            } else {
                DialogViews.cardColor
            }

            val background = GradientDrawable().apply {
                setColor(backgroundColor)
                cornerRadius = DialogViews.dpToPx(button.context, 6).toFloat()
                if (focused) {
                    setStroke(
                        DialogViews.dpToPx(button.context, 3),
                        DialogViews.outlineColor,
                    )
                }
            }

            if (!selected) {
                return background
            }

            val colorDrawable = ColorDrawable(DialogViews.outlineColor)
            // A selected background gets a 3 dp bar in the outline color along the start edge,
            // inset 8 dp from the top and bottom.
            val indicator = LayerDrawable(arrayOf<Drawable>(background, colorDrawable)).apply {
                setLayerWidth(1, DialogViews.dpToPx(button.context, 3))
                setLayerGravity(1, Gravity.START or Gravity.FILL_VERTICAL)
                setLayerInset(1, 0, DialogViews.dpToPx(button.context, 8), 0, DialogViews.dpToPx(button.context, 8))
            }

            return indicator
        }

        private const val BG_SURFACE_HOVER = 4292865018L
        private const val BG_SURFACE_HOVER_DARK = 4281352277L
    }
}
