/*
 * Builds and runs the home screen entirely in code. onCreate assembles the header, the
 * selected-list card, the other-list area, the device key panel and a bottom ad strip, then
 * launches background loads for lists and the device identity. Lists reach the screen through
 * reloadList and openSavedList: both cancel openJob, bump requestSeq and launch a coroutine that
 * carries the new number, while updateButtonStates derives every list button's enabled state from
 * isActive, isOpeningList, openingListId and the application's busy flags. Focus is carried across
 * recreation and reloads as a PendingListFocus stamped with interactionCount, and each
 * window-focus gain restores it before choosing between the quick-start dialog and automatic
 * focus. The device key stays masked unless updateKeyReveal is asked for it while the details
 * section is expanded, and every pause or stop masks it again.
 */
package dev.valvitix.prototype

import app.listeners.CallbackDispatcher
import app.listeners.CallbackAdapter
import app.listeners.IntegerAction
import app.listeners.DispatchingAction
import app.listeners.DismissDispatcher
import app.listeners.ClickHandler
import actions.UpdatePromptCallback
import ads.BannerAdController
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.i0_2
import androidx.lifecycle.r_2
import androidx.lifecycle.lifecycleScope
import com.valvitix.direct.R
import app.background.DeviceIdentity
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.DemoActionListener
import app.playback.ExoPlayerForwarder
import prompts.AdsChoiceCallback
import app.iptv.SourceRegistry
import app.backup.SelectedListMetadata
import app.backup.SourceType
import app.dispatch.DispatchRunnable
import app.flow.StateCollector
import app.ui.ActivityTracker
import app.ui.DialogAction
import app.ui.ClickActionListener
import app.ui.loadIdentity
import app.ui.DialogViews
import app.ui.HomeActionHandler
import app.ui.HomeDataLoader
import app.ui.HomeStartupTask
import app.ui.HomeSetupAction
import app.ui.ImportState
import app.ui.LayoutOrientationListener
import app.ui.ListAccessMode
import app.ui.ListFocus
import app.ui.ListLayoutListener
import app.ui.LoadingSpinnerView
import app.ui.NavTarget
import app.ui.OtherListCard
import app.ui.ActivityCoroutine
import ui.OptionAccessibilityDelegate
import app.ui.PendingListFocus
import app.ui.loadLists
import app.ui.StyleBackgroundDrawable
import app.ui.ThemeOption
import app.ui.AppHelpers
import app.ui.ThemedBaseActivity
import app.ui.SampleActionFunction
import app.ui.TutorialStepListener
import app.ui.VpnManager
import app.flow2.TaskRunner
import app.ui.KeyVerifyCoroutine

class HomeActivity : ThemedBaseActivity() {
    lateinit var pair: Button
    lateinit var macLabel: TextView
    lateinit var keyLabel: TextView
    lateinit var portalNotice: TextView
    lateinit var reveal: Button
    /**
     * Null until the device identity is loaded; updateKeyReveal will not reveal the key while it
     * is null.
     */
    internal var keyInfo: DeviceIdentity? = null
    /**
     * Read by the quick start: the demo is offered only once this is false and savedLists is still
     * empty.
     */
    var listsLoading = false
    var listsLoaded = false
    /**
     * Gate for most actions: openSavedList, startEditList, restoreFocus, openOrConfigureOnFocus
     * and the editing-enabled state all require it to be true, and openSavedList sets it to false
     * while an open runs.
     */
    var isActive = false
    var pendingDialog: AlertDialog? = null
    /**
     * While true, openingListId names the list being opened, and updateButtonStates keeps that
     * list's open button enabled even though editing is off. onResume and reloadList reset the
     * flag to false.
     */
    var isOpeningList = false
    var openingListId: String? = null
    var selectedList: SelectedListMetadata? = null
    var keyRevealed = false
    var detailsExpanded = false
    /**
     * The one open or load coroutine at a time: each new request cancels the previous job before
     * replacing it.
     */
    var openJob: Job? = null
    /**
     * Incremented by every reloadList, openSavedList and onStop; each launched load receives the
     * value current at its launch, so any later request or stop leaves that earlier number behind.
     */
    var requestSeq = 0L
    var lastConnectivity: Boolean? = null
    /**
     * Counts onUserInteraction calls. A PendingListFocus records this count when it is created,
     * and restoreFocus discards it once the count has moved on.
     */
    var interactionCount = 0L
    /**
     * Ensures the update offer starts at most once per resume: onWindowFocusChanged sets it and
     * onPause clears it.
     */
    var updateChecked: Boolean = false
    var pendingFocus: PendingListFocus? = null
    var editingListId: String? = null
    /**
     * Zero when no tutorial is in progress, otherwise the step from 1 to 4 last shown. It is saved
     * in onSaveInstanceState so a recreated activity reopens the dialog at the same step.
     */
    var quickStartStep = 0
    var quickStartDialog: AlertDialog? = null
    /**
     * Set only by quick-start step 3 and reset at the start of every step rebuild, so it never
     * refers to a panel left over from an earlier step.
     */
    var adsPanel: ExoPlayerForwarder? = null
    var adsPanelActive = false
    lateinit var listLoadingLogo: LoadingSpinnerView
    var demoPanel: BannerAdController? = null
    lateinit var listTitle: TextView
    lateinit var emptyListPanel: LinearLayout
    lateinit var emptyListDemo: Button
    lateinit var deviceStatus: TextView
    lateinit var syncStatus: TextView
    lateinit var syncIndicator: TextView
    /**
     * Set in onCreate; updateAnnouncement returns early while it is still null.
     */
    var noticeBadge: Button? = null
    var activeDialog: AlertDialog? = null
    var lastStatusAt = 0L
    var lastStatusId: String? = null
    lateinit var listSummary: TextView
    // The edition line ("N free lists"), set by StateCollector kind 5.
    lateinit var editionSummary: TextView
    lateinit var refreshStatus: TextView
    var statusText: String? = null
    var statusDetail: String? = null
    lateinit var openList: Button
    lateinit var retrySource: Button
    lateinit var settingsButton: Button
    lateinit var addList: Button
    lateinit var addAnotherList: Button
    lateinit var addAnotherListContainer: LinearLayout
    /**
     * True only on a fresh start with no saved state. The first successful automatic focus, or any
     * user interaction, sets it to false.
     */
    var autoFocusPending = true
    /**
     * Other lists' buttons keyed by source id, filled outside onCreate. focusedList searches them
     * in insertion order, and updateButtonStates enables or disables each one.
     */
    val openButtonsByKey = LinkedHashMap<String, Button>()
    val manageButtonsByKey = LinkedHashMap<String, Button>()
    /**
     * Empty until lists load. An empty list with loading finished makes the quick start offer the
     * demo.
     */
    var savedLists: List<Any?> = emptyList()
    var hasSelectedList = false
    // Null until the first load, so the add button takes its role's style once lists are known.
    var addListShowsManage: Boolean? = null
    // The other lists' cards on screen; loadLists rebuilds their views only when the cards change.
    var cachedLists: List<OtherListCard> = emptyList()
    /**
     * registerForActivityResult has to be called before the activity reaches STARTED, so the
     * launcher is created as a property initializer. startEditList is the only caller shown here.
     */
    val editListLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { CallbackAdapter(26, this).b(it) }

    /**
     * Maps each SourceType to the string resource naming its format; OTHER falls back to the
     * unknown-protocol label.
     */
    fun protocolLabel(protocol: SourceType): Int = when (protocol) {
        SourceType.M3U -> R.string.home_protocol_m3u
        SourceType.XTREAM -> R.string.home_protocol_xtream
        SourceType.FILE -> R.string.home_protocol_file
        SourceType.OTHER -> R.string.home_saved_protocol_unknown
    }

    /**
     * The line is shown only for an import of the selected source whose published or base
     * generation equals the selected generation. For example, an import with publishedGeneration 3
     * and baseGeneration null shows for a selected generation of 3 and hides for 4. While it is
     * shown, a redirect prompt replaces the message text, and a running import appends a second
     * line with the imported and invalid counts.
     */
    fun showRefreshStatus(status: ImportState) {
        val sourceId = status.sourceId
        // Only show progress for the import that belongs to the selected list.
        val visible = sourceId != null && sourceId == selectedList?.sourceId &&
            listOfNotNull(status.publishedGeneration, status.baseGeneration)
                .contains(selectedList?.generation)
        refreshStatus.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            refreshStatus.text = getString(
                if (status.prompt != null) R.string.import_redirect_title else status.message
            ) + (if (status.running) "\n" + getString(R.string.counts, status.imported, status.invalid) else "")
        }
    }

    /**
     * Rebuilds the tutorial dialog's content for one step. It clears the layout, scrolls to the
     * top, adds a progress heading formatted with the step and the total of 4, then adds the
     * step's own views and relabels the buttons. adsPanel and adsPanelActive are reset first, so
     * only step 3 leaves an ads panel behind. Callers clamp step to 1 through 4; any other value
     * would leave only the heading.
     */
    fun showQuickStartStep(
        layout: LinearLayout,
        scroller: ScrollView,
        dialog: AlertDialog,
        application: GrnApplication,
        offerDemo: Boolean,
        step: Int
    ) {
        quickStartStep = step
        adsPanel = null
        adsPanelActive = false
        layout.removeAllViews()
        scroller.scrollTo(0, 0)
        val progress = DialogViews.createTextView(
            this,
            getString(R.string.demo_quick_start_step, step, 4),
            13f,
            DialogViews.outlineColor
        )
        DialogViews.makeHeading(progress)
        DialogViews.addBottomSpaced(layout, progress)
        val positive = dialog.getButton(-1)
        // On television the positive button is made focusable in touch mode, so the requestFocus
        // call at the end of this method can land on it.
        if (DialogViews.isTelevision(this)) {
            positive.isFocusableInTouchMode = true
        }
        when (step) {
            // Step 1 shows three feature rows, each built by addQuickStartFeature with an icon, a
            // heading and a body.
            1 -> {
                addQuickStartFeature(
                    layout,
                    R.drawable.ic_section_tv,
                    R.string.demo_quick_start_live,
                    R.string.demo_quick_start_live_body
                )
                addQuickStartFeature(
                    layout,
                    R.drawable.ic_section_movies,
                    R.string.demo_quick_start_library,
                    R.string.demo_quick_start_library_body
                )
                addQuickStartFeature(
                    layout,
                    R.drawable.ic_vpn_shield,
                    R.string.demo_quick_start_vpn,
                    R.string.demo_quick_start_vpn_body
                )
            }
            2 -> {
                val title = DialogViews.createBodyText(this, getString(R.string.appearance_title), 20f, 4)
                DialogViews.makeHeading(title)
                DialogViews.addBottomSpaced(layout, title)
                // Every theme card shares this one callback, which also holds the positive button;
                // each card's ClickHandler passes its own ThemeOption.
                val onThemeChosen = app.home.CallbackDispatcher(29, this, positive)
                // Cards sit side by side only on screens at least 650dp wide with a font scale of
                // at most 1.25; for example, 700dp at 1.3 stacks them. The options row and each
                // card swap orientation together, and the preview's margin follows the same
                // choice: below the preview when side by side, after it when stacked.
                val sideBySide = resources.configuration.screenWidthDp >= 650 &&
                    resources.configuration.fontScale <= 1.25f
                val current = AppHelpers.getAppearanceMode(this)
                val options = LinearLayout(this)
                options.orientation = if (sideBySide) 0 else 1
                ThemeOption.entries.forEachIndexed { index, option ->
                    val label = getString(
                        if (option == ThemeOption.AUTOMATIC) R.string.demo_theme_auto else option.labelRes
                    )
                    val detail = getString(
                        when (option) {
                            ThemeOption.LIGHT -> R.string.demo_theme_light_detail
                            ThemeOption.DARK -> R.string.demo_theme_dark_detail
                            ThemeOption.AUTOMATIC -> R.string.demo_theme_auto_detail
                        }
                    )
                    val card = LinearLayout(options.context)
                    card.id = View.generateViewId()
                    card.orientation = if (sideBySide) 1 else 0
                    card.gravity = 16
                    card.background = DialogViews.createButtonBackground(card.context)
                    card.setPadding(
                        DialogViews.dpToPx(this, 12),
                        DialogViews.dpToPx(this, 10),
                        DialogViews.dpToPx(this, 12),
                        DialogViews.dpToPx(this, 10)
                    )
                    card.isFocusable = true
                    // The card matching the saved appearance mode starts selected.
                    card.isSelected = current == option
                    // The whole card is announced as its label and detail, so its inner preview
                    // and text groups are not announced separately.
                    card.contentDescription = "$label. $detail"
                    card.accessibilityDelegate = OptionAccessibilityDelegate()
                    card.setOnClickListener(ClickHandler(8, onThemeChosen, option))
                    val preview = LinearLayout(this)
                    preview.importantForAccessibility = 4
                    // One swatch per shade: LIGHT and DARK each get one, AUTOMATIC gets both,
                    // light first.
                    val shades = when (option) {
                        ThemeOption.LIGHT -> listOf(true)
                        ThemeOption.DARK -> listOf(false)
                        ThemeOption.AUTOMATIC -> listOf(true, false)
                    }
                    for (light in shades) {
                        val fill = if (light) -1643018 else -15655894
                        val line = if (light) -11375737 else -6506019
                        val swatch = LinearLayout(preview.context)
                        swatch.orientation = 1
                        swatch.gravity = 16
                        val shape = GradientDrawable()
                        shape.setColor(fill)
                        shape.cornerRadius = DialogViews.dpToPx(this, 7).toFloat()
                        shape.setStroke(DialogViews.dpToPx(this, 1), line)
                        swatch.background = shape
                        swatch.setPadding(DialogViews.dpToPx(this, 6), 0, DialogViews.dpToPx(this, 6), 0)
                        val bar = View(swatch.context)
                        bar.setBackgroundColor(line)
                        swatch.addView(
                            bar,
                            LinearLayout.LayoutParams(DialogViews.dpToPx(this, 14), DialogViews.dpToPx(this, 3))
                        )
                        val faded = View(swatch.context)
                        faded.setBackgroundColor(line)
                        faded.alpha = 0.55f
                        val fadedParams = LinearLayout.LayoutParams(-1, DialogViews.dpToPx(this, 3))
                        fadedParams.topMargin = DialogViews.dpToPx(this, 5)
                        swatch.addView(faded, fadedParams)
                        // Swatches share the preview width by equal weight, and every swatch after
                        // the first gets a 3dp start margin.
                        val swatchParams = LinearLayout.LayoutParams(0, -1, 1f)
                        if (preview.childCount > 0) {
                            swatchParams.marginStart = DialogViews.dpToPx(this, 3)
                        }
                        preview.addView(swatch, swatchParams)
                    }
                    val previewParams = LinearLayout.LayoutParams(
                        if (sideBySide) -1 else DialogViews.dpToPx(this, 82),
                        DialogViews.dpToPx(this, 40)
                    )
                    if (sideBySide) {
                        previewParams.bottomMargin = DialogViews.dpToPx(this, 8)
                    } else {
                        previewParams.marginEnd = DialogViews.dpToPx(this, 12)
                    }
                    card.addView(preview, previewParams)
                    val texts = LinearLayout(card.context)
                    texts.orientation = 1
                    texts.importantForAccessibility = 4
                    val name = DialogViews.createBodyText(this, label, 16f, 4)
                    name.setTypeface(name.typeface, 1)
                    texts.addView(name)
                    texts.addView(DialogViews.createTextView(this, detail, 13f, DialogViews.hintColor))
                    card.addView(texts)
                    // Side by side, cards split the row by equal weight; stacked, each card takes
                    // the full width. Every card after the first is spaced 8dp from the previous
                    // one along the row's direction.
                    val cardParams = LinearLayout.LayoutParams(
                        if (sideBySide) 0 else -1,
                        -2,
                        if (sideBySide) 1f else 0f
                    )
                    if (index > 0) {
                        val gap = DialogViews.dpToPx(this, 8)
                        if (sideBySide) {
                            cardParams.marginStart = gap
                        } else {
                            cardParams.topMargin = gap
                        }
                    }
                    options.addView(card, cardParams)
                }
                DialogViews.addBottomSpaced(layout, options)
            }
            // Step 3 hosts an ads-choice panel whose callback also receives the positive button.
            // adsPanel and adsPanelActive record the panel for the post at the end of this method.
            3 -> {
                val title = DialogViews.createBodyText(this, getString(R.string.ads_notice_title), 20f, 4)
                DialogViews.makeHeading(title)
                DialogViews.addBottomSpaced(layout, title)
                val panel = ExoPlayerForwarder(this, false, AdsChoiceCallback(this, positive))
                val panelView = panel.holder as View
                adsPanel = panel
                adsPanelActive = true
                DialogViews.addBottomSpaced(layout, panelView)
                DialogViews.addBottomSpaced(
                    layout,
                    DialogViews.createTextView(
                        this,
                        getString(R.string.demo_quick_start_ads_settings),
                        14f,
                        DialogViews.hintColor
                    )
                )
                val policy = application.updater.policyHolder.value.policy
                application.dataStore.refresh()
                panelView.visibility = View.GONE
            }
            // Step 4 always offers adding one's own list. A separate try-the-demo button appears
            // only when offerDemo is false; when offerDemo is true, the positive button carries
            // that label instead.
            4 -> {
                val title = DialogViews.createBodyText(this, getString(R.string.demo_quick_start_lists), 20f, 4)
                DialogViews.makeHeading(title)
                DialogViews.addBottomSpaced(layout, title)
                DialogViews.addBottomSpaced(
                    layout,
                    DialogViews.createTextView(
                        this,
                        getString(R.string.demo_quick_start_lists_body),
                        15f,
                        DialogViews.hintColor
                    )
                )
                if (!offerDemo) {
                    DialogViews.addBottomSpaced(
                        layout,
                        DialogViews.createButton(
                            this,
                            R.string.demo_quick_start_try,
                            SampleActionFunction(dialog, application, this)
                        )
                    )
                }
                DialogViews.addBottomSpaced(
                    layout,
                    DialogViews.createButton(this, R.string.demo_add_own, DialogAction(dialog, this))
                )
            }
        }
        // Back is visible only from step 2 on. The positive label reads "next" on steps 1 to 3,
        // and on step 4 reads "try" or "done" depending on offerDemo.
        dialog.getButton(-2).visibility = if (step > 1) View.VISIBLE else View.GONE
        positive.setText(
            when {
                step < 4 -> R.string.demo_quick_start_next
                offerDemo -> R.string.demo_quick_start_try
                else -> R.string.demo_quick_start_done
            }
        )
        // Focus returns to the positive button after every rebuild, because removeAllViews dropped
        // whatever view in the content held focus.
        positive.requestFocus()
        // The panel is posted to its own view's message queue, so it runs after this rebuild
        // returns. This happens only when the current step created the panel and the panel's view
        // is visible.
        val panel = adsPanel
        if (panel != null) {
            val panelView = panel.holder as View
            if (adsPanelActive && panelView.visibility == View.VISIBLE) {
                panelView.post(DispatchRunnable(27, this, panel))
            }
        }
    }

    /**
     * Adds one row: a 24dp icon tinted with the outline color and kept out of accessibility, with
     * a 12dp gap before a heading-plus-body column that takes the remaining width by weight.
     */
    fun addQuickStartFeature(layout: LinearLayout, iconRes: Int, titleRes: Int, bodyRes: Int) {
        val row = LinearLayout(this)
        row.gravity = 48
        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.setColorFilter(DialogViews.outlineColor)
        icon.importantForAccessibility = 2
        val iconParams = LinearLayout.LayoutParams(DialogViews.dpToPx(this, 24), DialogViews.dpToPx(this, 24))
        iconParams.marginEnd = DialogViews.dpToPx(this, 12)
        row.addView(icon, iconParams)
        val texts = LinearLayout(this)
        texts.orientation = 1
        val title = DialogViews.createBodyText(this, getString(titleRes), 17f, 4)
        DialogViews.makeHeading(title)
        texts.addView(title)
        texts.addView(DialogViews.createTextView(this, getString(bodyRes), 14f, DialogViews.hintColor))
        row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        DialogViews.addBottomSpaced(layout, row)
    }

    /**
     * Builds a background with 16dp corners in the given color; focused adds a 3dp stroke in the
     * text color. styleListButton builds its state list from these.
     */
    fun listButtonBackground(color: Int, focused: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = DialogViews.dpToPx(this, 16).toFloat()
        if (focused) {
            drawable.setStroke(DialogViews.dpToPx(this, 3), DialogViews.textColor)
        }
        return drawable
    }

    /**
     * Background for the tutorial's next button. Focused uses a themed fill from pickColor with a
     * 3dp stroke; unfocused uses the outline color for the fill and for a 1dp stroke.
     */
    fun quickStartButtonBackground(focused: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = DialogViews.dpToPx(this, 16).toFloat()
        drawable.setColor(
            if (focused) DialogViews.pickColor(4285870086L, 4294951578L) else DialogViews.outlineColor
        )
        drawable.setStroke(
            DialogViews.dpToPx(this, if (focused) 3 else 1),
            if (focused) DialogViews.pickColor(4281472517L, 4294964968L) else DialogViews.outlineColor
        )
        return drawable
    }

    /**
     * Runs on each window-focus gain and does at most one of three things, in this priority: open
     * the demo list when launched with open_demo_list in demonstration mode, show the quick-start
     * dialog when a step is pending, or on television move focus to the open or add button.
     * Nothing happens until the activity is active, focused and resumed and both buttons exist;
     * the isInitialized checks keep an early focus event from touching unset lateinit fields.
     */
    fun openOrConfigureOnFocus() {
        if (isActive && hasWindowFocus() && this::openList.isInitialized && this::addList.isInitialized &&
            lifecycle.currentState >= Lifecycle.State.RESUMED
        ) {
            val app = application as GrnApplication
            // The extra is removed only once the open actually starts. While openList is still
            // disabled the extra stays, so a later focus change tries again.
            if (app.demonstrationMode && intent.getBooleanExtra("open_demo_list", false)) {
                if (openList.isEnabled) {
                    intent.removeExtra("open_demo_list")
                    autoFocusPending = false
                    openSavedList()
                    return
                }
            }
            // The pending flag comes from the runtime_profile preferences. A non-zero
            // quickStartStep restored from saved state also reopens the dialog.
            val quickStartPending = app.getSharedPreferences("runtime_profile", 0)
                .getBoolean("quick_start_pending", false)
            if (quickStartDialog == null) {
                var step = quickStartStep
                if (step != 0 || quickStartPending) {
                    autoFocusPending = false
                    // A pending flag with step 0 starts the tutorial at step 1.
                    if (step < 1) {
                        step = 1
                    }
                    if (quickStartDialog?.isShowing == true) {
                        return
                    }
                    val quickStartApp = application as GrnApplication
                    // The pending flag is removed as soon as the dialog is built, so only
                    // quickStartStep carries an unfinished tutorial across recreation.
                    quickStartApp.getSharedPreferences("runtime_profile", 0).edit()
                        .remove("quick_start_pending").apply()
                    val content = DialogViews.createContentLayout(this)
                    val scroller = DialogViews.wrapInScrollView(this, content)
                    // The demo is offered in demonstration mode, or when the activity is active,
                    // loading has finished and no lists are saved.
                    val offerDemo = quickStartApp.demonstrationMode ||
                        isActive && !listsLoading && savedLists.isEmpty()
                    // Only skip keeps the builder's null listener. Back and next get
                    // TutorialStepListener handlers set directly on their buttons below, which
                    // take the place of the builder's listeners.
                    val dialog = DialogViews.createDialogBuilder(this).setTitle(R.string.demo_quick_start)
                        .setView(scroller).setNeutralButton(R.string.demo_quick_start_skip, null)
                        .setNegativeButton(R.string.demo_quick_start_back, null)
                        .setPositiveButton(R.string.demo_quick_start_next, null).create()
                    quickStartDialog = dialog
                    dialog.setOnDismissListener(DismissDispatcher(3, this))
                    DialogViews.styleDialog(dialog, false)
                    dialog.window?.setBackgroundDrawable(DialogViews.createRoundedBackground(this, 6))
                    // Television gets larger buttons: wider minimum widths, 18sp instead of 16sp
                    // text on skip and next, and a 64dp instead of 56dp minimum height.
                    val largeButtons = DialogViews.isTelevision(this)
                    val skip = dialog.getButton(-3)
                    val next = dialog.getButton(-1)
                    val back = dialog.getButton(-2)
                    back.minWidth = DialogViews.dpToPx(this, if (largeButtons) 88 else 64)
                    skip.minWidth = DialogViews.dpToPx(this, if (largeButtons) 144 else 100)
                    next.minWidth = DialogViews.dpToPx(this, if (largeButtons) 152 else 108)
                    for (button in listOf(skip, next)) {
                        button.textSize = if (largeButtons) 18f else 16f
                        button.typeface = Typeface.create("sans-serif-medium", 0)
                    }
                    // Only next gets a state-list background: focused or pressed uses the focused
                    // variant, and any other state uses the plain one.
                    val nextBackground = StateListDrawable()
                    nextBackground.addState(intArrayOf(android.R.attr.state_focused), quickStartButtonBackground(true))
                    nextBackground.addState(intArrayOf(android.R.attr.state_pressed), quickStartButtonBackground(true))
                    nextBackground.addState(intArrayOf(), quickStartButtonBackground(false))
                    next.background = nextBackground
                    next.setTextColor(DialogViews.pickColor(4294967295L, 4280620039L))
                    for (button in listOf(skip, back, next)) {
                        button.minHeight = DialogViews.dpToPx(this, if (largeButtons) 64 else 56)
                        val horizontal = DialogViews.dpToPx(this, if (largeButtons) 18 else 10)
                        // Each button's current background, including next's state list, is
                        // wrapped in a 4dp inset. This loop must therefore run after that
                        // background is assigned.
                        button.background = InsetDrawable(button.background, DialogViews.dpToPx(this, 4))
                        button.setPadding(horizontal, DialogViews.dpToPx(this, 10), horizontal, DialogViews.dpToPx(this, 10))
                    }
                    dialog.getButton(-2).setOnClickListener(
                        TutorialStepListener(this, content, scroller, dialog, quickStartApp, offerDemo)
                    )
                    dialog.getButton(-1).setOnClickListener(
                        TutorialStepListener(this, offerDemo, dialog, content, scroller, quickStartApp)
                    )
                    // A restored step outside 1 to 4 is clamped; for example, a saved 7 resumes at
                    // step 4.
                    showQuickStartStep(content, scroller, dialog, quickStartApp, offerDemo, step.coerceIn(1, 4))
                    return
                }
            }
            // Television only. It tries openList when enabled, otherwise addList. If the request
            // is refused, autoFocusPending stays true, so the next focus gain tries again.
            if (autoFocusPending && DialogViews.isTelevision(this)) {
                val target: View = if (openList.isEnabled) openList else addList
                if (target.requestFocus()) {
                    autoFocusPending = false
                    return
                }
            }
        }
    }

    /**
     * Checks the selected list's open and manage buttons first, then the other lists' open
     * buttons, then their manage buttons. It returns the first key whose button holds focus, or
     * null when none does. It reads openList and addList directly, so it must not run before
     * onCreate has built them.
     */
    fun focusedList(): ListFocus? {
        val sourceId = selectedList?.sourceId
        if (sourceId != null) {
            if (openList.hasFocus()) {
                return ListFocus(sourceId, ListAccessMode.OPEN)
            }
            if (addList.hasFocus()) {
                return ListFocus(sourceId, ListAccessMode.MANAGE)
            }
        }
        val openEntry = openButtonsByKey.entries.firstOrNull { it.value.hasFocus() }
        if (openEntry != null) {
            return ListFocus(openEntry.key, ListAccessMode.OPEN)
        }
        val manageEntry = manageButtonsByKey.entries.firstOrNull { it.value.hasFocus() }
        return if (manageEntry != null) ListFocus(manageEntry.key, ListAccessMode.MANAGE) else null
    }

    /**
     * editingListId acts as a lock: a request is ignored while one edit is already recorded, while
     * the activity is inactive, or while settings or state are busy. The id is also restored from
     * saved state, so the lock carries across recreation.
     */
    fun startEditList(sourceId: String) {
        val app = application as GrnApplication
        if (isActive && !app.settings.isBusy() && !app.stateHolder.isApplying() && editingListId == null) {
            editingListId = sourceId
            val intent = Intent(this, AddListActivity::class.java).putExtra("edit_source_id", sourceId)
            editListLauncher.launch(intent)
        }
    }

    /**
     * Opens the selected list only when the state holder allows its source, no open is running,
     * the activity is active and resumed, and the list can be opened. It stops listening to the
     * state holder, cancels any load, takes a new request number and records an OPEN focus for
     * this list, so restoreFocus can put focus back on its button later.
     */
    fun openSavedList() {
        val selected = selectedList ?: return
        val sourceId = selected.sourceId
        if ((application as GrnApplication).stateHolder.isAllowedFor(sourceId) && !isOpeningList && isActive &&
            selected.canOpen && lifecycle.currentState >= Lifecycle.State.RESUMED
        ) {
            (application as GrnApplication).stateHolder.removeListener(this)
            openJob?.cancel(null)
            val seq = ++requestSeq
            pendingFocus = PendingListFocus(ListFocus(sourceId, ListAccessMode.OPEN), interactionCount)
            isOpeningList = true
            openingListId = sourceId
            // With isActive false, updateButtonStates disables editing while the open runs. openList
            // and this list's own button stay enabled because openingListId matches.
            isActive = false
            updateButtonStates()
            listSummary.setText(R.string.home_opening_list)
            listLoadingLogo.visibility = View.VISIBLE
            // The coroutine receives the sequence number and the metadata captured here, so a
            // later change to selectedList does not redirect this open.
            openJob = lifecycleScope.launch { ActivityCoroutine.reloadHome(this@HomeActivity, seq, selected) }
        }
    }

    /**
     * Ends any open in progress, re-attaches the state-holder listener when resumed, cancels the
     * current job and relaunches loadLists with a fresh sequence number. Before the views change,
     * it remembers the focused list button unless a focus is already pending.
     */
    fun reloadList() {
        isOpeningList = false
        // reloadList completes the handoff itself only when resumed. onResume also calls
        // completeHandoff directly before calling loadList.
        if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
            (application as GrnApplication).stateHolder.addListener(this)
        }
        openJob?.cancel(null)
        val seq = ++requestSeq
        if (pendingFocus == null) {
            val focus = focusedList()
            if (focus != null) {
                pendingFocus = PendingListFocus(focus, interactionCount)
            }
        }
        // Focus moves to settings before retrySource is hidden and disabled, so focus does not
        // stay on a view that is about to disappear.
        if (currentFocus === retrySource) {
            settingsButton.requestFocus()
        }
        retrySource.visibility = View.GONE
        retrySource.isEnabled = false
        openJob = lifecycleScope.launch { loadLists(seq) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start allows automatic focus. A restored one instead replays the saved tutorial
        // step, the edit lock and the focused list, whose PendingListFocus is stamped with the
        // current interactionCount so restoreFocus accepts it.
        autoFocusPending = savedInstanceState == null
        quickStartStep = savedInstanceState?.getInt("quick_start_step") ?: 0
        editingListId = savedInstanceState?.getString("editing_saved_list")
        if (savedInstanceState != null) {
            val sourceId = savedInstanceState.getString("focused_saved_list")
            if (sourceId != null) {
                val mode = if (savedInstanceState.getBoolean("focused_saved_list_manage")) {
                    ListAccessMode.MANAGE
                } else {
                    ListAccessMode.OPEN
                }
                pendingFocus = PendingListFocus(ListFocus(sourceId, mode), interactionCount)
            }
        }
        onBackPressedDispatcher.addCallback(this) {
            CallbackDispatcher(selector = 9, target = this@HomeActivity)(this)
        }
        val layout = DialogViews.createRootLayout(this)
        layout.setBackgroundColor(0)
        // A font scale above 1.5 stacks the header vertically.
        val stackedHeader = resources.configuration.fontScale > 1.5f
        detailsExpanded = savedInstanceState?.getBoolean("details_expanded") ?: false
        val appHeader = LinearLayout(this)
        appHeader.orientation = if (stackedHeader) 1 else 0
        appHeader.gravity = 16
        val brandGroup = LinearLayout(this)
        brandGroup.gravity = 16
        val logoImage = ImageView(this)
        logoImage.setImageResource(R.drawable.ic_grn_brand)
        logoImage.scaleType = ImageView.ScaleType.FIT_CENTER
        logoImage.importantForAccessibility = 2
        logoImage.isFocusable = false
        brandGroup.addView(
            logoImage,
            LinearLayout.LayoutParams(
                DialogViews.dpToPx(this, 32),
                DialogViews.dpToPx(this, 32)
            ).apply {
                marginEnd = DialogViews.dpToPx(this@HomeActivity, 8)
            }
        )
        val logo = DialogViews.createBodyText(this, getString(R.string.app_name), 26f, 4)
        DialogViews.makeHeading(logo)
        brandGroup.addView(
            logo,
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        appHeader.addView(
            brandGroup,
            if (stackedHeader) {
                LinearLayout.LayoutParams(-1, -2)
            } else {
                LinearLayout.LayoutParams(0, -2, 1f)
            }
        )
        settingsButton = DialogViews.createButton(
            this,
            R.string.home_settings,
            HomeActionHandler(this, 0)
        )
        DialogViews.styleButton(settingsButton, true)
        // The gear drawable is mutated before it is sized to 20dp and tinted with the button's
        // text colors, so the shared drawable is left unchanged.
        val settingsGlyph = getDrawable(R.drawable.ic_settings_gear)?.mutate()
        settingsGlyph?.setBounds(
            0,
            0,
            DialogViews.dpToPx(this, 20),
            DialogViews.dpToPx(this, 20)
        )
        settingsButton.setCompoundDrawablesRelative(settingsGlyph, null, null, null)
        settingsButton.compoundDrawablePadding =
            DialogViews.dpToPx(this, 8)
        settingsButton.compoundDrawableTintList = settingsButton.textColors
        val vpnApp = application
        // Adds this activity to VpnManager.contexts. The callbacksRegistered flag keeps later
        // instances from registering another ActivityTracker.
        VpnManager.contexts[this] = true
        if (!VpnManager.callbacksRegistered) {
            VpnManager.callbacksRegistered = true
            application.registerActivityLifecycleCallbacks(ActivityTracker())
        }
        val vpnPrefs = vpnApp.getSharedPreferences("vpn_tv_qa", MODE_PRIVATE)
        intent.removeExtra("grnVpnTrialGrant")
        // A stored access token is restored only when the file holds exactly 64 bytes. A missing
        // or wrong-sized file gives null, runCatching turns read errors into null, and in those
        // cases the keys are left as they were.
        val accessFile = File(vpnApp.noBackupFilesDir, "grn-vpn-qa/access")
        val accessToken = runCatching {
            if (accessFile.isFile && accessFile.length() == 64L) accessFile.readText(Charsets.UTF_8) else null
        }.getOrNull()
        if (accessToken != null) {
            VpnManager.accessKeys.restore(accessToken)
        }
        VpnManager.refresh(vpnApp)
        // The Ref holder lets the permission-result callback and the shield button's action share
        // one mutable value.
        val vpnShieldText = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val vpnShieldButton = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            VpnPermissionResult(vpnShieldText, this, vpnApp)
        )
        val shieldButton = DialogViews.createButton(
            this,
            R.string.vpn_trial_button,
            DispatchingAction(this, vpnApp, vpnPrefs, vpnShieldText, vpnShieldButton, 8)
        )
        DialogViews.styleButton(shieldButton, true)
        VpnManager.bindTrialButton(this, shieldButton)
        // The shield button follows VpnManager.trialState for as long as lifecycleScope is alive.
        lifecycleScope.launch { VpnManager.trialState.collect(StateCollector(shieldButton, this@HomeActivity, 7)) }
        // Screens narrower than 480dp, or a stacked header, put the header actions on their own
        // full-width row below the brand.
        val shieldMenu = stackedHeader || resources.configuration.screenWidthDp < 480
        val headerActions = LinearLayout(this)
        headerActions.orientation = if (stackedHeader) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        headerActions.gravity = Gravity.END
        headerActions.addView(shieldButton)
        headerActions.addView(settingsButton)
        appHeader.orientation = if (shieldMenu) 1 else 0
        if (shieldMenu) {
            brandGroup.layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        appHeader.addView(headerActions, LinearLayout.LayoutParams(if (shieldMenu) -1 else -2, -2))
        DialogViews.addBottomSpaced(layout, appHeader)
        syncStatus = DialogViews.createTextView(
            this,
            "",
            13f,
            DialogViews.hintColor
        )
        syncStatus.visibility = View.GONE
        syncStatus.accessibilityLiveRegion =
            1
        DialogViews.addBottomSpaced(layout, syncStatus)

        syncIndicator = DialogViews.createTextView(
            this,
            "",
            13f,
            DialogViews.hintColor
        )
        syncIndicator.tag = "management_sync_indicator"
        syncIndicator.visibility = View.GONE
        syncIndicator.isFocusable = false
        syncIndicator.accessibilityLiveRegion =
            1
        DialogViews.addBottomSpaced(layout, syncIndicator)

        // The notice badge starts hidden; updateAnnouncement shows it when there is an unread
        // announcement.
        val badge = DialogViews.createButton(
            this,
            R.string.service_notice_badge,
            HomeActionHandler(this, 1)
        )
        DialogViews.styleButton(badge, true)
        badge.visibility = View.GONE
        noticeBadge = badge
        DialogViews.addBottomSpaced(layout, badge)

        val libraryPanel = LinearLayout(this)
        libraryPanel.orientation = 1
        libraryPanel.tag = "home_library_panel"
        val libraryAppearance = DialogViews.createCard(this)
        libraryAppearance.setPadding(
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 12)
        )
        DialogViews.addBottomSpaced(libraryPanel, libraryAppearance)
        listTitle =
            DialogViews.createBodyText(this, getString(R.string.list_landing_name), 22f, 4)
        DialogViews.makeHeading(listTitle)
        listTitle.visibility = View.GONE
        DialogViews.addBottomSpaced(libraryAppearance, listTitle)
        // The spinner starts in the card; openSavedList makes it visible again when an open
        // begins.
        listLoadingLogo = LoadingSpinnerView(this, 42, false)
        DialogViews.addBottomSpaced(libraryAppearance, listLoadingLogo)
        listSummary = DialogViews.createTextView(
            this,
            getString(R.string.home_loading),
            15f,
            DialogViews.hintColor
        )
        listSummary.accessibilityLiveRegion =
            1
        DialogViews.addBottomSpaced(libraryAppearance, listSummary)
        editionSummary = DialogViews.createTextView(this, "", 13f, DialogViews.hintColor)
        DialogViews.addBottomSpaced(libraryAppearance, editionSummary)
        emptyListPanel = LinearLayout(this)
        emptyListPanel.orientation = 1
        emptyListPanel.visibility = View.GONE
        val emptyIcon = ImageView(emptyListPanel.context)
        emptyIcon.setImageResource(R.drawable.ic_settings_lists)
        emptyIcon.setColorFilter(DialogViews.outlineColor)
        emptyIcon.importantForAccessibility = 2
        emptyIcon.background = DialogViews.createRoundedBackground(emptyIcon.context, 6)
        emptyIcon.setPadding(
            DialogViews.dpToPx(this, 9),
            DialogViews.dpToPx(this, 9),
            DialogViews.dpToPx(this, 9),
            DialogViews.dpToPx(this, 9)
        )
        emptyListPanel.addView(
            emptyIcon,
            LinearLayout.LayoutParams(
                DialogViews.dpToPx(this, 42),
                DialogViews.dpToPx(this, 42)
            ).apply {
                bottomMargin = DialogViews.dpToPx(this@HomeActivity, 10)
            }
        )
        val emptyTitle = DialogViews.createBodyText(
            this,
            getString(R.string.home_empty_title),
            24f,
            4
        )
        DialogViews.makeHeading(emptyTitle)
        emptyListPanel.addView(emptyTitle)
        val emptyDetail = DialogViews.createTextView(
            this,
            getString(R.string.home_empty_detail),
            15f,
            DialogViews.hintColor
        )
        emptyListPanel.addView(
            emptyDetail,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = DialogViews.dpToPx(this@HomeActivity, 4)
            }
        )
        DialogViews.addBottomSpaced(libraryAppearance, emptyListPanel)
        refreshStatus = DialogViews.createTextView(
            this,
            "",
            14f,
            DialogViews.hintColor
        )
        refreshStatus.visibility = View.GONE
        refreshStatus.accessibilityLiveRegion =
            1
        DialogViews.addBottomSpaced(libraryAppearance, refreshStatus)
        retrySource = DialogViews.createButton(
            this,
            R.string.home_retry_list,
            HomeActionHandler(this, 2)
        )
        retrySource.visibility = View.GONE
        DialogViews.addBottomSpaced(libraryAppearance, retrySource)
        // openList starts disabled and hidden until a selected list is known; updateButtonStates
        // decides its enabled state.
        openList = DialogViews.createButton(
            this,
            R.string.home_my_list,
            HomeActionHandler(this, 3)
        )
        openList.isEnabled = false
        openList.visibility = View.GONE
        styleListButton(openList)
        // openList, addList and emptyListDemo share this column, whose layout changes go to
        // ListLayoutListener kind 0 with a fresh Ref holder.
        val demoCard = LinearLayout(this)
        demoCard.orientation = 1
        demoCard.addView(openList)
        addList = DialogViews.createButton(
            this,
            R.string.home_add_list,
            HomeActionHandler(this, 4)
        )
        addList.isEnabled = false
        demoCard.addView(addList)
        emptyListDemo = DialogViews.createButton(
            this,
            R.string.demo_enter,
            HomeActionHandler(this, 5)
        )
        DialogViews.styleButton(emptyListDemo, true)
        emptyListDemo.visibility = View.GONE
        demoCard.addView(emptyListDemo)
        libraryAppearance.addView(
            demoCard,
            LinearLayout.LayoutParams(-1, -2)
        )
        // The other lists' column is kept in addAnotherListContainer so code outside onCreate can
        // fill it.
        val iptvLists = LinearLayout(this)
        iptvLists.orientation = 1
        addAnotherListContainer = iptvLists
        DialogViews.addBottomSpaced(libraryPanel, iptvLists)
        addAnotherList = DialogViews.createButton(
            this,
            R.string.home_add_list,
            HomeActionHandler(this, 6)
        )
        addAnotherList.visibility = View.GONE
        DialogViews.styleButton(addAnotherList, true)
        DialogViews.addBottomSpaced(libraryPanel, addAnotherList)
        val demoWideWrap = kotlin.jvm.internal.Ref.ObjectRef<Boolean?>()
        demoCard.addOnLayoutChangeListener(ListLayoutListener(this, demoWideWrap, demoCard, 0))
        // Starts disabled; updateButtonStates enables it together with the other editing buttons.
        pair = DialogViews.createButton(
            this,
            R.string.home_add_remote,
            HomeActionHandler(this, 7)
        )
        pair.isEnabled = false
        deviceStatus =
            DialogViews.createTextView(this, "", 13f, DialogViews.hintColor)
        libraryPanel.addView(
            deviceStatus,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = DialogViews.dpToPx(this@HomeActivity, 12)
            }
        )
        val deviceAppearance = DialogViews.createCard(this)
        deviceAppearance.tag = "home_device_panel"
        deviceAppearance.setPadding(
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 4),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 4)
        )
        val keyGroup = LinearLayout(this)
        keyGroup.orientation = 1
        // True on television. touchMode, its opposite, is passed to loadIdentity at the end of
        // onCreate.
        val accessibilityMode = DialogViews.isTelevision(this)
        val touchMode = !accessibilityMode
        keyGroup.addView(
            DialogViews.createTextView(this, getString(R.string.home_mac), 12f, DialogViews.hintColor)
        )
        macLabel = DialogViews.createBodyText(this, getString(R.string.home_loading), 14f, 4)
        val monospace = Typeface.MONOSPACE
        macLabel.typeface = monospace
        macLabel.isSaveEnabled = false
        // Off television, the MAC label becomes a tap target at least 48dp tall with the theme's
        // selectable background, and its accessibility click action is relabelled with the copy
        // string. It still starts disabled.
        if (!accessibilityMode) {
            macLabel.minHeight = DialogViews.dpToPx(this, 48)
            macLabel.gravity = 16
            val touchTarget = TypedValue()
            if (theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    touchTarget,
                    true
                )
            ) {
                macLabel.setBackgroundResource(touchTarget.resourceId)
            }
            macLabel.setOnClickListener(DemoActionListener(this))
            macLabel.isEnabled = false
            ViewCompat.replaceAccessibilityAction(
                macLabel,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                getString(R.string.home_mac_copy),
                null
            )
        }
        DialogViews.addBottomSpaced(keyGroup, macLabel)
        keyGroup.addView(
            DialogViews.createTextView(this, getString(R.string.home_key), 12f, DialogViews.hintColor)
        )
        // The key label starts masked with six bullets, and only updateKeyReveal replaces them.
        keyLabel =
            DialogViews.createBodyText(this, "\u2022\u2022\u2022\u2022\u2022\u2022", 14f, 4)
        keyLabel.typeface = monospace
        keyLabel.isSaveEnabled = false
        keyGroup.addView(keyLabel)
        reveal = DialogViews.createButton(
            this,
            R.string.home_show_key,
            HomeActionHandler(this, 9)
        )
        DialogViews.styleButton(reveal, true)
        reveal.isEnabled = false
        keyGroup.addView(reveal)
        // Holds the pairing button, key group and help texts. Its visibility follows
        // detailsExpanded as restored from saved state, and it is passed to the device header's
        // click listener.
        val keyDetails = LinearLayout(this)
        keyDetails.orientation = 1
        keyDetails.visibility = if (detailsExpanded) View.VISIBLE else View.GONE
        DialogViews.addBottomSpaced(keyDetails, pair)
        DialogViews.addBottomSpaced(keyDetails, keyGroup)
        DialogViews.addBottomSpaced(
            keyDetails,
            DialogViews.createTextView(
                this,
                getString(R.string.home_portal_pending),
                13f,
                DialogViews.outlineColor
            )
        )
        DialogViews.addBottomSpaced(
            keyDetails,
            DialogViews.createTextView(
                this,
                getString(R.string.home_portal_help),
                14f,
                DialogViews.hintColor
            )
        )
        DialogViews.addBottomSpaced(
            keyDetails,
            DialogViews.createTextView(
                this,
                getString(R.string.home_keep_key_private),
                13f,
                DialogViews.hintColor
            )
        )
        val deviceHeader = DialogViews.createButton(
            this,
            R.string.home_device_details,
            IntegerAction(20)
        )
        DialogViews.styleButton(deviceHeader, true)
        deviceHeader.gravity = 8388627
        deviceHeader.setPadding(
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 10),
            DialogViews.dpToPx(this, 12),
            DialogViews.dpToPx(this, 10)
        )
        val deviceGlyph = getDrawable(R.drawable.ic_settings_info)?.mutate()
        deviceGlyph?.setBounds(
            0,
            0,
            DialogViews.dpToPx(this, 18),
            DialogViews.dpToPx(this, 18)
        )
        deviceHeader.setCompoundDrawablesRelative(deviceGlyph, null, null, null)
        deviceHeader.compoundDrawablePadding =
            DialogViews.dpToPx(this, 10)
        deviceHeader.compoundDrawableTintList = deviceHeader.textColors
        deviceHeader.setOnClickListener(ClickActionListener(keyDetails, this, deviceHeader, 2))
        // The header's state description starts as expanded or collapsed, matching
        // detailsExpanded.
        ViewCompat.setStateDescription(
            deviceHeader,
            getString(if (detailsExpanded) R.string.expanded else R.string.collapsed)
        )
        deviceAppearance.addView(
            deviceHeader,
            LinearLayout.LayoutParams(-1, -2)
        )
        deviceAppearance.addView(keyDetails)
        portalNotice = DialogViews.createTextView(
            this,
            "",
            13f,
            DialogViews.hintColor
        )
        portalNotice.accessibilityLiveRegion =
            1
        portalNotice.visibility = View.GONE
        deviceAppearance.addView(
            portalNotice,
            LinearLayout.LayoutParams(-1, -2)
        )
        val device = LinearLayout(this)
        device.orientation = 1
        device.addView(
            libraryPanel,
            LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = DialogViews.dpToPx(this@HomeActivity, 16)
            }
        )
        device.addView(
            deviceAppearance,
            LinearLayout.LayoutParams(-1, -2)
        )
        val deviceLayoutMode = kotlin.jvm.internal.Ref.ObjectRef<Boolean?>()
        // LayoutOrientationListener kind 2 receives the device column, the library panel and the
        // device card, and runs on every layout change of the column.
        device.addOnLayoutChangeListener(
            LayoutOrientationListener(this, deviceLayoutMode, device, libraryPanel, deviceAppearance, 2)
        )
        // This ads-choice panel runs HomeActionHandler 10 from its callback, sits above the lists
        // heading, and is also handed to SourceRegistry below.
        val adsChoices = ExoPlayerForwarder(
            this,
            true,
            { HomeActionHandler(this, 10)() }
        )
        DialogViews.addBottomSpaced(layout, adsChoices.holder as View)
        val listsHeading = DialogViews.createTextView(
            this,
            getString(R.string.home_lists_title),
            16f,
            DialogViews.hintColor
        )
        DialogViews.makeHeading(listsHeading)
        DialogViews.addBottomSpaced(layout, listsHeading)
        layout.addView(device)
        // Demonstration mode adds exit and add-own buttons and a help text below the lists.
        if ((application as GrnApplication).demonstrationMode) {
            val exitDemo = DialogViews.createButton(
                this,
                R.string.demo_exit,
                HomeActionHandler(this, 11)
            )
            exitDemo.tag = "demonstration_toggle"
            DialogViews.styleButton(exitDemo, true)
            DialogViews.addBottomSpaced(layout, exitDemo)
            val replaceSources = DialogViews.createButton(
                this,
                R.string.demo_add_own,
                HomeActionHandler(this, 12)
            )
            replaceSources.tag = "demonstration_add_own"
            DialogViews.addBottomSpaced(layout, replaceSources)
            DialogViews.addBottomSpaced(
                layout,
                DialogViews.createTextView(
                    this,
                    getString(R.string.demo_help),
                    14f,
                    DialogViews.hintColor
                )
            )
        }
        val screen = LinearLayout(this)
        screen.orientation = 1
        screen.background = StyleBackgroundDrawable(
            this,
            NavTarget.HOME
        )
        screen.descendantFocusability =
            262144
        val scroller = ScrollView(this)
        scroller.isFocusable = false
        scroller.isFillViewport = true
        scroller.addView(layout)
        // The scroller takes all height left over by weight, so the ad strip added after it stays
        // at the bottom of the screen.
        screen.addView(scroller, LinearLayout.LayoutParams(-1, 0, 1f))
        val adPanel = LinearLayout(this)
        adPanel.orientation = 1
        adPanel.setPadding(
            DialogViews.dpToPx(this, 32),
            0,
            DialogViews.dpToPx(this, 32),
            DialogViews.dpToPx(this, 8)
        )
        adPanel.descendantFocusability =
            262144
        // demoPanel keeps this banner: onPause deactivates it and clears its card background, and
        // onResume reactivates it.
        val banner = BannerAdController(
            this,
            adPanel,
            HomeActionHandler(this, 13)
        )
        demoPanel = banner
        adPanel.addView(banner.placeholder)
        screen.addView(adPanel)
        setContentView(screen)
        // After registering with SourceRegistry, the key is masked, which also sets the reveal
        // button's label and state description before any identity has loaded.
        SourceRegistry.register(this, HomeSetupAction(this, adsChoices, 0))
        updateKeyReveal(false)
        // The four startup tasks and the identity load run as separate coroutines in
        // lifecycleScope, so they can finish in any order.
        lifecycleScope.launch { HomeStartupTask(0, this@HomeActivity).run() }
        lifecycleScope.launch { HomeStartupTask(1, this@HomeActivity).run() }
        lifecycleScope.launch { HomeStartupTask(2, this@HomeActivity).run() }
        lifecycleScope.launch { HomeStartupTask(3, this@HomeActivity).run() }
        lifecycleScope.launch { loadIdentity(this@HomeActivity, touchMode) }
    }

    /**
     * Clears updateChecked so the next focus gain offers an update again. It also pauses the
     * banner, detaches from the state holder, and masks the key before the activity leaves the
     * foreground.
     */
    override fun onPause() {
        updateChecked = false
        demoPanel?.let {
            it.active = false
            it.clearCardBackground()
        }
        (application as GrnApplication).stateHolder.removeListener(this)
        updateKeyReveal(false)
        super.onPause()
    }

    /**
     * Reactivates the banner and, only when it was inactive and its holder flag is set, requests
     * an ad. It then refreshes the badge, re-attaches to the state holder and reloads the lists.
     */
    override fun onResume() {
        super.onResume()
        isOpeningList = false
        demoPanel?.let {
            if (!it.active) {
                it.active = true
                if (it.holder) {
                    it.requestAdIfStarted()
                }
            }
        }
        updateAnnouncement()
        (application as GrnApplication).stateHolder.addListener(this)
        reloadList()
        // Outside demonstration mode, with no tutorial dialog showing, a VPN refresh runs if
        // VpnManager is not yet initialized and either lastUpdate is 0 or at least 60000 ms have
        // passed. For example, a lastUpdate of 10000 with now at 65000 gives 55000 ms, so the
        // refresh is skipped.
        if (!(application as GrnApplication).demonstrationMode) {
            val dialog = quickStartDialog
            if (dialog == null || !dialog.isShowing) {
                val vpnApp = application
                val now = SystemClock.elapsedRealtime()
                // Refresh the VPN state at most once a minute.
                if (!VpnManager.initialized.get() &&
                    (VpnManager.lastUpdate == 0L || now - VpnManager.lastUpdate >= 60_000L)
                ) {
                    VpnManager.lastUpdate = now
                    lifecycleScope.launch(block = i0_2(this, vpnApp, null, 26))
                }
            }
        }
    }

    /**
     * A pending focus takes precedence over the live focus, so a restore that has not yet landed
     * is carried through a second recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("details_expanded", detailsExpanded)
        outState.putInt("quick_start_step", quickStartStep)
        outState.putString("editing_saved_list", editingListId)
        (pendingFocus?.focus ?: focusedList())?.let {
            outState.putString("focused_saved_list", it.sourceId)
            outState.putBoolean("focused_saved_list_manage", it.mode == ListAccessMode.MANAGE)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Masks the key, moves requestSeq past the number of any running load, cancels the job and
     * dismisses the active dialog, so neither the load's sequence nor the dialog outlasts the
     * stop.
     */
    override fun onStop() {
        updateKeyReveal(false)
        requestSeq += 1
        openJob?.cancel()
        activeDialog?.dismiss()
        activeDialog = null
        super.onStop()
    }

    /**
     * Any user input discards the pending focus and ends automatic focus, so restoreFocus and
     * openOrConfigureOnFocus do not move focus after the user has acted.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        interactionCount += 1
        pendingFocus = null
        autoFocusPending = false
    }

    /**
     * Each focus gain first restores the pending focus, then may open the demo or the tutorial.
     * The update offer is launched once per resume with the interactionCount from launch time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        restoreFocus()
        openOrConfigureOnFocus()
        if (!updateChecked) {
            updateChecked = true
            val interaction = interactionCount
            val onUpdate = UpdatePromptCallback(interaction, this)
            val updatePrefs = getSharedPreferences("web_store_updates", 0)
            lifecycleScope.launch { TaskRunner().offerDirectUpdate(updatePrefs, this@HomeActivity, onUpdate) }
        }
    }

    /**
     * Shows the badge when the policy carries an announcement digest that differs from the stored
     * readAnnouncement value; a null digest hides it.
     */
    fun updateAnnouncement() {
        val badge = noticeBadge ?: return
        val announcements = (application as GrnApplication).updater
        val noticeId = announcements.policyHolder.value.policy.announcementDigest()
        val unread = noticeId != null && noticeId != announcements.preferences.getString("readAnnouncement", null)
        badge.visibility = if (unread) View.VISIBLE else View.GONE
    }

    /** The device identity, read again with a recovery step on the final attempt (KeyVerifyCoroutine kind 0). */
    internal fun ensureVerified(isFinalAttempt: Boolean) =
        KeyVerifyCoroutine(this, isFinalAttempt, null, 0).invokeSuspend(Unit) as DeviceIdentity

    /** The last MAC address stored in a valid form, or null (r_2 mode 12). */
    fun readLastGoodMac() = r_2(this, null, 12).invokeSuspend(Result.success(Unit)) as String?

    fun fetchUpdateOffer() = AppHelpers.fetchUpdateManifest(packageName)

    fun displayedListCards(): List<OtherListCard> = cachedLists

    /** The selected list, each saved list with its format, and the lists' names (HomeDataLoader 1). */
    @Suppress("UNCHECKED_CAST")
    suspend fun loadLibraryLists() = HomeDataLoader(1, this).load()
        as Triple<SelectedListMetadata?, List<Pair<String, SourceType>>, Map<String, String?>>

    /**
     * Puts a list card's open and manage buttons side by side when the row is wide enough for
     * their labels, else stacks them (ListLayoutListener kind 1, the row of equal children).
     */
    fun fitButtonLabels(row: LinearLayout) =
        ListLayoutListener(this, kotlin.jvm.internal.Ref.ObjectRef<Boolean?>(), row, 1)
            .onLayoutChange(row, row.left, row.top, row.right, row.bottom, 0, 0, 0, 0)

    /**
     * Applies pendingFocus at most once. A focus stamped before the latest user interaction, or
     * one whose button no longer exists, is discarded; one whose button cannot take focus yet is
     * kept for the next attempt. The selected list maps to openList or addList, and any other list
     * maps to its keyed button.
     */
    fun restoreFocus() {
        val saved = pendingFocus ?: return
        if (saved.interactionCount != interactionCount) {
            pendingFocus = null
            return
        }
        if (!isActive || !hasWindowFocus() || lifecycle.currentState < Lifecycle.State.RESUMED) return
        val focus = saved.focus
        val target: View? = when (focus.mode) {
            ListAccessMode.OPEN ->
                if (focus.sourceId == selectedList?.sourceId) openList else openButtonsByKey[focus.sourceId]
            ListAccessMode.MANAGE ->
                if (focus.sourceId == selectedList?.sourceId) addList else manageButtonsByKey[focus.sourceId]
        }
        if (target == null) {
            pendingFocus = null
            return
        }
        // When the selected list's open button is disabled, focus goes to addList if that is
        // enabled. The pending focus is cleared only if that request succeeds.
        if (target === openList && !target.isEnabled) {
            if (addList.isEnabled) {
                if (addList.requestFocus()) {
                    pendingFocus = null
                }
                return
            }
        }
        // Focus lands only on a shown, enabled button that accepts the request; success also ends
        // automatic focus.
        if (target.isShown && target.isEnabled && target.requestFocus()) {
            pendingFocus = null
            autoFocusPending = false
        }
    }

    /**
     * A reveal needs all three: the request, an expanded details section and a loaded keyInfo. For
     * example, a request while the section is collapsed leaves the key masked. The label, button
     * text and state description all follow the computed keyRevealed.
     */
    fun updateKeyReveal(requested: Boolean) {
        keyRevealed = requested && detailsExpanded && keyInfo != null
        // FLAG_SECURE keeps the revealed key out of screenshots and recents.
        if (keyRevealed) window.addFlags(8192)
        // keyInfo!! is reached only when keyRevealed is true, and keyRevealed already required
        // keyInfo to be non-null.
        keyLabel.text = if (keyRevealed) keyInfo!!.androidId else "\u2022\u2022\u2022\u2022\u2022\u2022"
        reveal.setText(if (keyRevealed) R.string.home_hide_key else R.string.home_show_key)
        ViewCompat.setStateDescription(
            reveal,
            getString(if (keyRevealed) R.string.home_key_visible else R.string.home_key_hidden)
        )
    }

    /**
     * Order matters, because StateListDrawable and ColorStateList use the first state set that
     * matches. Disabled comes first, so a disabled but focused button still looks disabled.
     * Focused and pressed share the stroked outline look, and the empty set is the default.
     */
    fun styleListButton(button: Button) {
        button.textSize = 16f
        button.minHeight = DialogViews.dpToPx(this, 56)
        val background = StateListDrawable()
        background.addState(
            intArrayOf(-android.R.attr.state_enabled),
            listButtonBackground(DialogViews.pickColor(4294967295L, 4279837488L), false)
        )
        background.addState(intArrayOf(android.R.attr.state_focused), listButtonBackground(DialogViews.outlineColor, true))
        background.addState(intArrayOf(android.R.attr.state_pressed), listButtonBackground(DialogViews.outlineColor, true))
        background.addState(intArrayOf(), listButtonBackground(DialogViews.pickColor(4293127672L, 4280430143L), false))
        button.background = background
        button.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(
                    DialogViews.hintColor,
                    DialogViews.onAccentColor(),
                    DialogViews.onAccentColor(),
                    DialogViews.textColor
                )
            )
        )
    }

    /**
     * Editing is allowed only while the activity is active and neither settings nor state is busy;
     * addList, addAnotherList, emptyListDemo, pair and every manage button follow that. openList
     * needs the state holder's permission for the selected source plus either an open of that same
     * list in progress or an active activity with a list that canOpen. With no selected list, it
     * is disabled.
     */
    fun updateButtonStates() {
        val busy = (application as GrnApplication).stateHolder.isApplying()
        val canEdit = isActive && !(application as GrnApplication).settings.isBusy() && !busy
        val selected = selectedList
        val available = if (selected != null) {
            (application as GrnApplication).stateHolder.isAllowedFor(selected.sourceId)
        } else {
            false
        }
        openList.isEnabled = available && (
            isOpeningList && openingListId == selectedList?.sourceId ||
                isActive && selectedList?.canOpen == true
            )
        addList.isEnabled = canEdit
        addAnotherList.isEnabled = canEdit
        emptyListDemo.isEnabled = canEdit
        pair.isEnabled = canEdit
        // Each other list's open button follows editing, except the one whose key matches
        // openingListId, which stays enabled while its open runs.
        for ((key, button) in openButtonsByKey) {
            button.isEnabled = canEdit || isOpeningList && openingListId == key
        }
        for (button in manageButtonsByKey.values) {
            button.isEnabled = canEdit
        }
    }
}
