/*
 * Drives a RecyclerView in one of two modes fixed by the constructor: mode 0 shows a settings menu
 * built from parallel title, subtext and icon arrays, and mode 1 shows a list of category buttons.
 * The same fields mean different things per mode. source holds the titles or the click forwarder,
 * aux holds the subtext array or a label regex, and items holds the icon array or the Category
 * list, so every override branches on mode and casts to match. In mode 1, updateCategories
 * rebuilds the list, diffs it against the current one and dispatches the changes. Binding then
 * styles each button with state drawables from createButtonDrawable.
 */
package app.ui.categories

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import app.util.AccessibilityUtil

import com.valvitix.direct.R

import java.io.Serializable

import app.listeners.MappingFunction

import app.support.ContextSupplier

import app.ui.Category
import app.ui.ButtonViewHolder
import app.ui.ClickForwarder
import app.ui.DialogViews
import app.ui.KeyNavigationListener
import app.ui.ListDiffCallback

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
        // The list stays empty, and the item count stays zero, until updateCategories supplies
        // categories.
        items = emptyList<Category>()
        host = MappingFunction(23)
    }

    constructor(host: SettingsFragment, titles: Array<String>, icons: Array<Drawable?>) : super() {
        mode = 0
        this.host = host
        source = titles
        // Every subtext starts as null, so subtext views are hidden unless an entry is later set.
        aux = arrayOfNulls<String>(titles.size)
        items = icons
    }

    // Row 0 needs command 13, row 1 needs commands 30 and 29; other rows are always shown.
    fun supportsFeature(type: Int): Boolean {
        val host = host as SettingsFragment
        // Without a player every row reports unsupported, including those the else branch would
        // otherwise allow.
        val session = host.player ?: return false
        return when (type) {
            0 -> session.isCommandAvailable(13)
            1 -> session.isCommandAvailable(30) && session.isCommandAvailable(29)
            else -> true
        }
    }

    override fun getItemCount(): Int = when (mode){
        0 -> (source as Array<*>).size
        else -> (items as List<*>).size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (mode){
        0 -> {
            val host = host as SettingsFragment
            val view = LayoutInflater.from(host.context)
                .inflate(R.layout.exo_styled_settings_list_item, parent, false)
            SettingsListHolder(host, view)
        }
        else -> createButtonViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (mode){
        0 -> bindSettingsListViewHolder(holder as SettingsListHolder, position)
        else -> bindButtonViewHolder(holder as ButtonViewHolder, position)
    }

    /**
     * Only mode 0 reports an item id, and that id is the position itself.
     */
    override fun getItemId(position: Int): Long = when (mode){
        0 -> position.toLong()
        else -> super.getItemId(position)
    }

    private fun bindSettingsListViewHolder(holder: SettingsListHolder, position: Int) {
        // Unsupported rows are collapsed to 0x0 rather than removed, so positions stay aligned
        // with the title, subtext and icon arrays.
        if (supportsFeature(position)) {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        } else {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        }
        val titleView = holder.titleView
        val iconView = holder.iconView
        val subtextView = holder.subtextView
        titleView.text = (source as Array<String>)[position]
        val subtext = (aux as Array<String?>)[position]
        if (subtext == null) {
            subtextView.visibility = View.GONE
        } else {
            subtextView.text = subtext
        }
        val icon = (items as Array<Drawable?>)[position]
        if (icon == null) {
            iconView.visibility = View.GONE
        } else {
            iconView.setImageDrawable(icon)
        }
    }

    private fun createButtonViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val button = DialogViews.createButton(
            group.context,
            R.string.categories,
            ContextSupplier(9),
        )

        // A StateListDrawable uses the first state set that matches, so the combined
        // focused-and-selected entry must come before the focused-only one; pressed rows reuse the
        // focused look.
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
            // An empty state set matches any state, so it must stay last as the transparent
            // fallback.
            addState(IntArray(0), ColorDrawable(Color.TRANSPARENT))
        }

        button.background = background
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        button.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Adds a 4 dp gap below each button.
            bottomMargin = DialogViews.dpToPx(group.context, 4)
        }

        return ButtonViewHolder(button)
    }

    private fun bindButtonViewHolder(holder: ButtonViewHolder, position: Int) {
        val button = holder.button
        val item = (items as List<Category>)[position]
        val key = item.key
        val selected = item.selected
        // A null key is the "all categories" entry that updateCategories adds when allowNull is
        // true.
        val label = key ?: button.context.getString(R.string.all_categories)
        step(button, label, item, selected)
    }

    private fun step(button: Button, label: String, item: Category, selected: Boolean) {
        // Labels that match the regex are shown as "code · description", e.g. "|AB| Sports"
        // becomes "AB · Sports"; other labels are shown unchanged.
        button.text = when (val match = (aux as Regex).matchEntire(label)) {
            null -> label
            else -> {
                val code = match.groupValues[1].trim()
                val description = match.groupValues[2]
                "$code · $description"
            }
        }
        // The content description keeps the raw label even when the visible text has been
        // reformatted.
        button.contentDescription = label
        button.isSelected = selected
        button.typeface = Typeface.create(
            "sans-serif",
            if (selected) Typeface.BOLD else Typeface.NORMAL,
        )
        button.setTextColor(
            if (selected) {
                DialogViews.getOutlineColor()
            } else {
                DialogViews.getTextColor()
            },
        )
        // Only selected buttons get a state description, and unselected ones clear it by passing
        // null.
        AccessibilityUtil.setStateDescription(
            button,
            if (selected) {
                val context = button.context
                context.getString(R.string.live_category_selected)
            } else {
                null
            },
        )
        // The listener captures the item bound at this moment, and rebinding the holder replaces
        // it.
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
        // The optional null entry always comes first, followed by values in their given order; an
        // entry is selected when its key equals currentCategory, so a null currentCategory selects
        // only the null entry.
        val newItems = buildList {
            if (allowNull) {
                add(Category(key = null, selected = currentCategory == null))
            }
            values.mapTo(this) { key ->
                Category(key = key, selected = key == currentCategory)
            }
        }
        // If the new list equals the current one element by element, nothing is diffed or
        // dispatched.
        when (items) {
            newItems -> return
        }
        val previous = items
        // The diff is computed against the old list before items is replaced, and items is updated
        // before dispatching so that rebinds triggered by the updates read the new data.
        val result = DiffUtil.calculateDiff(
            ListDiffCallback(
                previous as List<Category>,
                newItems,
                0,
            ),
        )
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
            // A focused button uses the themed hover colour and 6 dp rounded corners; any other
            // button uses the card colour.
            val backgroundColor = if (focused) {
                DialogViews.themedColor(
                    BG_SURFACE_HOVER,
                    BG_SURFACE_HOVER_DARK,
                )
            } else {
                DialogViews.getCardColor()
            }

            val background = GradientDrawable().apply {
                setColor(backgroundColor)
                cornerRadius = DialogViews.dpToPx(button.context, 6).toFloat()
                // Focus adds a 3 dp outline stroke, which is the only visual cue that separates
                // focused from unfocused apart from the colour.
                if (focused) {
                    setStroke(
                        DialogViews.dpToPx(button.context, 3),
                        DialogViews.getOutlineColor(),
                    )
                }
            }

            if (!selected) {
                return background
            }

            // A selected button adds a 3 dp bar in the outline colour on the start edge, inset 8
            // dp from the top and bottom, drawn over the background.
            val colorDrawable = ColorDrawable(DialogViews.getOutlineColor())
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
