/*
 * Builds a settings dashboard entirely in code: a header with logo, heading and back button, an
 * intro line, a grid of eighteen icon tiles, two hidden status lines and a bottom spacer, all
 * inside a scroll view. Every tile and the back button hand their click to a
 * SettingsNavigationAction that carries its own index (0 for back, 1 to 18 for the tiles in
 * order). Three of the tiles are kept in fields so that updateButtonStates can enable or disable
 * them from the busy and operationRunning flags. onCreate must run before any of the lateinit
 * views are touched, and onStop dismisses whatever dialog is stored in activeDialog.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.ui.ColumnGridLayout
import app.ui.DialogViews
import app.ui.NavTarget
import app.ui.SettingsNavigationAction
import app.ui.StyleBackgroundDrawable
import app.ui.ThemedBaseActivity
import com.valvitix.direct.R

class SettingsActivity : ThemedBaseActivity() {
    /**
     * These two flags are read only by updateButtonStates in this class: busy disables all three
     * data tiles, while operationRunning disables only the cache and all-data tiles.
     */
    var operationRunning = false
    var busy = false
    /**
     * Held so that onStop can dismiss it; only a dialog stored here is closed when the activity
     * stops.
     */
    var activeDialog: AlertDialog? = null

    /**
     * Assigned from the return value of addSettingsTile during onCreate; reading any of these
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var clearHistory: Button
    lateinit var clearCache: Button
    lateinit var clearAllData: Button
    lateinit var cacheStatus: TextView
    lateinit var resetStatus: TextView

    /**
     * True only while the activity is neither finishing nor destroyed and its lifecycle has
     * reached RESUMED. After onPause the state drops back to STARTED, so the result is false.
     */
    fun isActiveAndResumed(): Boolean {
        return !isFinishing &&
            !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    override fun onStop() {
        // The dialog is dismissed before super.onStop so it does not stay attached to a window
        // that is no longer shown, and the field is cleared so a later stop does not touch the
        // same dialog again.
        activeDialog?.dismiss()
        activeDialog = null
        super.onStop()
    }

    /**
     * The fill, corner radius and stroke are all applied to a fresh GradientDrawable, so every
     * caller gets its own instance and can change it without affecting the others.
     */
    fun createRoundedBackground(
        fillColor: Int,
        strokeColor: Int,
        radiusDp: Int,
        strokeDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = DialogViews.dpToPx(this@SettingsActivity, radiusDp).toFloat()
            val stroke = DialogViews.dpToPx(this@SettingsActivity, strokeDp)
            // The stroke is at least 1 px, so even if dpToPx rounds a 1 dp width down to 0 a
            // visible outline is still drawn.
            setStroke(if (stroke < 1) 1 else stroke, strokeColor)
        }
    }

    /**
     * Example: with operationRunning true and busy false, the history tile stays enabled while the
     * cache and reset tiles are disabled; with busy true, all three are disabled.
     */
    fun updateButtonStates() {
        clearHistory.isEnabled = !busy
        clearCache.isEnabled = !operationRunning && !busy
        clearAllData.isEnabled = !operationRunning && !busy
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = DialogViews.createRootLayout(this)
        // Clearing the root background lets the scroll view's StyleBackgroundDrawable show behind
        // all the content.
        root.background = null

        val tvMode = DialogViews.isTelevision(this)
        // At large font scales the header stacks its parts vertically, so the heading is not
        // squeezed beside the back button. For example, fontScale 2.0 gives a vertical,
        // start-aligned header, while 1.3 keeps a horizontal, centred row.
        val headerStack = resources.configuration.fontScale > 1.5f
        val header = LinearLayout(this).apply {
            orientation = if (headerStack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (headerStack) Gravity.START else Gravity.CENTER_VERTICAL
            background = createRoundedBackground(
                DialogViews.pickColor(0xFFE2EEF9, 0xFF182C41),
                DialogViews.pickColor(0xFF91AEC8, 0xFF39546D),
                18,
                1
            )
            val padding = DialogViews.dpToPx(this@SettingsActivity, if (tvMode) 16 else 10)
            setPadding(padding, padding, padding, padding)
        }

        val logoSize = DialogViews.dpToPx(this, if (tvMode) 48 else 36)
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.ic_grn_brand)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val headerTitleRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The logo is a square of logoSize px (48 dp on TV, 36 dp elsewhere), with an 8 dp gap
            // before the heading.
            addView(logo, LinearLayout.LayoutParams(logoSize, logoSize).apply {
                marginEnd = DialogViews.dpToPx(this@SettingsActivity, 8)
            })
        }
        val heading = DialogViews.createBodyText(this, 
            getString(R.string.display_settings_title), 
            if (tvMode) 30f else 24f
        ).apply {
            DialogViews.makeHeading(this)
        }
        // A width of 0 with weight 1 makes the heading take all the row width left over after the
        // logo.
        headerTitleRow.addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // In the horizontal header the title row takes weight 1, which pushes the back button to
        // the end. In the stacked header it spans the full width and the button wraps below it.
        header.addView(
            headerTitleRow,
            if (headerStack) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
        )
        // Index 0 of SettingsNavigationAction is the back action; the tiles use 1 to 18.
        val backButton = DialogViews.createButton(this, 
            R.string.display_settings_back,
            SettingsNavigationAction(0, this)
        )
        DialogViews.styleButton(backButton, true)
        header.addView(backButton)
        DialogViews.addBottomSpaced(root, header)

        DialogViews.addBottomSpaced(root, DialogViews.createTextView(
            this, 
            getString(R.string.settings_intro), 
            14f,
            DialogViews.hintColor
        ))

        val topGrid = ColumnGridLayout(this).apply {
            tag = "settings_dashboard"
            isFocusable = false
            // The grid is given the back button's id as upperFocusId, and that button in turn
            // points its focus-down to the first tile.
            upperFocusId = backButton.id
        }
        // Tiles are kept in creation order. The first one receives initial focus.
        val tiles = ArrayList<Button>()
        // Creates one styled tile, adds it to both the tiles list and the grid, and returns it, so
        // callers can keep a reference or adjust it further. destructive only changes the icon's
        // colours.
        fun addSettingsTile(
            labelRes: Int,
            iconRes: Int,
            destructive: Boolean = false,
            action: () -> Unit
        ): Button {
            val button = DialogViews.createButton(this, labelRes, action)
            val rad = 12
            // A StateListDrawable uses the first state set that matches. Disabled comes first, so
            // a disabled tile that has focus still looks disabled. Focused comes before pressed,
            // and the empty set is the fallback.
            val background = StateListDrawable().apply {
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    createRoundedBackground(
                        DialogViews.pickColor(0xFFF1F5FA, 0xFF151F2B), 
                        DialogViews.pickColor(0xFFA6B8CD, 0xFF354458), 
                        rad, 
                        1
                    )
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    createRoundedBackground(
                        DialogViews.pickColor(0xFFDFEBFA, 0xFF304055), 
                        DialogViews.outlineColor, 
                        rad, 
                        2
                    )
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    createRoundedBackground(
                        DialogViews.pickColor(0xFFDFEBFA, 0xFF304055), 
                        DialogViews.outlineColor, 
                        rad, 
                        2
                    )
                )
                // An empty state array matches every state, so it must be added last or it would
                // hide the entries after it.
                addState(
                    intArrayOf(),
                    createRoundedBackground(
                        DialogViews.pickColor(0xFFFCFDFF, 0xFF162537), 
                        DialogViews.pickColor(0xFFA6B8CD, 0xFF364E66), 
                        rad, 
                        1
                    )
                )
            }
            button.background = background
            // On TV the tiles get a larger minimum height (88 dp against 68 dp), along with wider
            // padding and a larger icon, for viewing from a distance.
            button.minHeight = DialogViews.dpToPx(this, if (tvMode) 88 else 68)
            button.textSize = 15f
            button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            val h = DialogViews.dpToPx(this, if (tvMode) 14 else 10)
            val v = DialogViews.dpToPx(this, if (tvMode) 12 else 8)
            button.setPadding(h, v, h, v)
            button.compoundDrawablePadding = DialogViews.dpToPx(this, if (tvMode) 12 else 8)
            // mutate() gives this tile its own drawable state, so the tint set below does not leak
            // to other users of the same resource. If the drawable cannot be loaded, the tile is
            // shown without an icon.
            getDrawable(iconRes)?.mutate()?.let { drawable ->
                val iconSize = DialogViews.dpToPx(this, if (tvMode) 42 else 34)
                val frameInset = DialogViews.dpToPx(this, if (tvMode) 9 else 7)
                // As with the background, the first matching row wins: disabled tiles use the hint
                // colour, focused ones the outline colour, and otherwise the colour depends on
                // destructive.
                drawable.setTintList(
                    ColorStateList(
                        arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(android.R.attr.state_focused),
                            intArrayOf()
                        ),
                        intArrayOf(
                            DialogViews.hintColor,
                            DialogViews.outlineColor,
                            if (destructive) {
                                DialogViews.pickColor(0xFF963E2D, 0xFFFFC2B3)
                            } else {
                                DialogViews.pickColor(0xFF28557A, 0xFFB7D9F8)
                            }
                        )
                    )
                )
                // Layer 0 is the rounded frame and layer 1 is the tinted glyph. The glyph is inset
                // on every side, so at 34 dp with a 7 dp inset it fills a 20 dp square (42 − 18 =
                // 24 dp on TV).
                val icon = LayerDrawable(
                    arrayOf(
                        createRoundedBackground(
                            DialogViews.pickColor(
                                if (destructive) 0xFFFDE8E1 else 0xFFDFECFA,
                                if (destructive) 0xFF3D2C32 else 0xFF20374D
                            ),
                            DialogViews.pickColor(
                                if (destructive) 0xFFBF887D else 0xFFA5BFD6,
                                if (destructive) 0xFF704C52 else 0xFF415C76
                            ),
                            rad,
                            1
                        ),
                        drawable
                    )
                ).apply {
                    setLayerInset(1, frameInset, frameInset, frameInset, frameInset)
                    // setCompoundDrawablesRelative draws the drawable at its existing bounds, so
                    // the bounds have to be set here or the icon would have no size.
                    setBounds(0, 0, iconSize, iconSize)
                }
                button.setCompoundDrawablesRelative(icon, null, null, null)
            }
            // Adding to the list and to the grid in the same step keeps the two in the same order,
            // which the focus setup after the last tile depends on.
            tiles.add(button)
            topGrid.addView(button)
            return button
        }

        addSettingsTile(
            R.string.home_add_list, 
            R.drawable.ic_settings_add,
            action = SettingsNavigationAction(1, this)
        )
        addSettingsTile(
            R.string.settings_lists_tile, 
            R.drawable.ic_settings_lists,
            action = SettingsNavigationAction(2, this)
        )
        addSettingsTile(
            R.string.settings_categories_tile, 
            R.drawable.ic_settings_categories,
            action = SettingsNavigationAction(3, this)
        )
        addSettingsTile(
            R.string.order_title, 
            R.drawable.ic_settings_channel_order,
            action = SettingsNavigationAction(4, this)
        )
        addSettingsTile(
            R.string.settings_playback_section, 
            R.drawable.ic_channel_preview,
            action = SettingsNavigationAction(5, this)
        )
        addSettingsTile(
            R.string.appearance_title, 
            R.drawable.ic_settings_contrast,
            action = SettingsNavigationAction(6, this)
        )
        addSettingsTile(
            R.string.accent_title, 
            R.drawable.ic_settings_palette,
            action = SettingsNavigationAction(7, this)
        )
        addSettingsTile(
            R.string.parental_title, 
            R.drawable.ic_settings_lock,
            action = SettingsNavigationAction(8, this)
        )
        addSettingsTile(
            R.string.backup_title, 
            R.drawable.ic_settings_backup,
            action = SettingsNavigationAction(9, this)
        )
        addSettingsTile(
            R.string.settings_web_tile, 
            R.drawable.ic_settings_web,
            action = SettingsNavigationAction(10, this)
        )
        addSettingsTile(
            R.string.edition_title, 
            R.drawable.ic_settings_license,
            action = SettingsNavigationAction(11, this)
        ).apply {
            // The contentDescription replaces the visible label for accessibility services on this
            // tile.
            contentDescription = getString(R.string.settings_edition_accessibility)
        }
        addSettingsTile(
            R.string.ads_privacy_title, 
            R.drawable.ic_settings_privacy,
            action = SettingsNavigationAction(12, this)
        )
        addSettingsTile(
            R.string.service_title, 
            R.drawable.ic_settings_info,
            action = SettingsNavigationAction(13, this)
        )
        addSettingsTile(
            R.string.direct_update_title, 
            R.drawable.ic_settings_refresh,
            action = SettingsNavigationAction(14, this)
        )
        // The history, cache and reset tiles are the three whose enabled state updateButtonStates
        // controls.
        clearHistory = addSettingsTile(
            R.string.settings_history_tile, 
            R.drawable.ic_filter_recent,
            action = SettingsNavigationAction(15, this)
        )
        clearCache = addSettingsTile(
            R.string.artwork_cache_title, 
            R.drawable.ic_settings_cache,
            action = SettingsNavigationAction(16, this)
        )
        addSettingsTile(
            R.string.help_title, 
            R.drawable.ic_settings_help,
            action = SettingsNavigationAction(17, this)
        ).apply {
            contentDescription = getString(R.string.settings_help_accessibility)
        }
        // The package check is evaluated, but its result adds no tile.
        packageName == "com.valvitix.app"
        // Passing true for destructive gives this tile the warm icon frame and tint; it is the
        // only tile created that way.
        clearAllData = addSettingsTile(
            R.string.reset_data_title, 
            R.drawable.ic_settings_reset,
            true,
            SettingsNavigationAction(18, this)
        )
        // Moving focus down from the back button goes to the first tile.
        backButton.nextFocusDownId = tiles.first().id
        DialogViews.addBottomSpaced(root, topGrid)

        // Both status lines start empty and GONE. The polite live region makes accessibility
        // services announce their text once it changes.
        cacheStatus = DialogViews.createTextView(this, 
            "", 
            14f,
            DialogViews.hintColor
        ).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        resetStatus = DialogViews.createTextView(this, 
            "", 
            14f,
            DialogViews.hintColor
        ).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        DialogViews.addBottomSpaced(root, cacheStatus)
        DialogViews.addBottomSpaced(root, resetStatus)

        // The 24 dp spacer leaves room below the last status line and is hidden from
        // accessibility.
        val bottomSpacer = View(this).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(
            bottomSpacer,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DialogViews.dpToPx(this, 24)
            )
        )

        val scrollView = ScrollView(this).apply {
            id = R.id.display_settings_scroll
            isFocusable = false
            // fillViewport stretches the root to at least the screen height, so the background
            // covers the whole screen even when the content is short.
            isFillViewport = true
            background = StyleBackgroundDrawable(this@SettingsActivity, NavTarget.SECTIONS)
            addView(root)
        }
        setContentView(scrollView)

        // Initial focus lands on the first tile added.
        tiles.first().requestFocus()
    }
}
