/*
 * The catalogue screen of the selected list. It opens on the landing (Live TV, films, series);
 * a section shows its rows page by page, with categories, a search field, kind and filter chips,
 * the live preview header and the list's own menu. Home starts it once a list can be opened, and
 * the cloud screen starts it with open_live_catalog to go straight to Live TV.
 *
 * Most views are built by the parts themselves (LandingView, LiveBrowserView, LivePreviewView,
 * CatalogAdapter); this class places them, keeps the state that their listeners read back and
 * renders LibraryViewModel's state into them. The merged callback classes carry the actions:
 * MainActivityAction2 the buttons, RowActionHandler the row and key events, ActivityResultHandler
 * the results.
 */
package dev.valvitix.prototype

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.l0_2
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.r_2
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.background.BackgroundTaskCoroutine
import app.background.ParentalLock
import app.backup.ChannelRow
import app.flow2.TaskRunner
import app.home.SourceConfig
import app.listeners.ActionClickListener
import app.listeners.DispatchingAction
import app.ui.ActivityRefreshAction
import app.ui.ActivityResultHandler
import app.ui.CatalogAdapter
import app.ui.CatalogUiState
import app.ui.CategoryKeyListener
import app.ui.CategoryLayoutListener
import app.ui.DialogViews
import app.ui.DpadKeyListener
import app.ui.EditorDoneActionListener
import app.ui.FocusRestoreTask2
import app.ui.FocusRestoreTask3
import app.ui.FocusRestorer
import app.ui.ImportSelection
import app.ui.LandingView
import app.ui.LayoutChangeListener2
import app.ui.LayoutOrientationListener
import app.ui.LibraryViewModel
import app.ui.ListDialogClickListener
import app.ui.ListLayoutListener2
import app.ui.LiveBrowserView
import app.ui.LivePreviewView
import app.ui.MainActivityAction
import app.ui.MainActivityAction2
import app.ui.MainDialogDismissListener
import app.ui.MaxHeightScrollView
import app.ui.PreviewController
import app.ui.ResponsiveControlsLayout
import app.ui.RowActionHandler
import app.ui.SearchDismissListener
import app.ui.SearchTextWatcher
import app.ui.StartupRestoreAction
import app.ui.StateObserverCoroutine
import app.ui.ThemedBaseActivity
import app.ui.ViewModelAccessor
import app.ui.favoriteCase
import app.ui.launchCategory
import app.ui.runOpen
import app.util.CommonUtils
import com.valvitix.direct.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ThemedBaseActivity() {

    /**
     * The same provider lambdas as viewModels(): ViewModelAccessor supplies the store (1), the
     * factory (0) and the creation extras (2).
     */
    @Suppress("UNCHECKED_CAST")
    val viewModel: LibraryViewModel by ViewModelLazy(
        LibraryViewModel::class,
        ViewModelAccessor(this, 1) as () -> ViewModelStore,
        ViewModelAccessor(this, 0) as () -> ViewModelProvider.Factory,
        ViewModelAccessor(this, 2) as () -> CreationExtras,
    )

    // ---- Views the parts read back ---------------------------------------------------------

    var contentRoot: View? = null
    lateinit var landing: LandingView
    internal var liveBrowser: LiveBrowserView? = null
    lateinit var selectionHeader: LivePreviewView
    internal var previewController: PreviewController? = null
    lateinit var list: RecyclerView
    lateinit var channelAdapter: CatalogAdapter
    lateinit var categories: Button
    lateinit var update: Button
    lateinit var clear: Button
    lateinit var page: TextView
    lateinit var retryPage: Button
    lateinit var addUrl: Button
    lateinit var timelineAxis: View
    private lateinit var headerText: TextView
    private lateinit var listTitle: TextView
    private lateinit var emptyText: TextView
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var cancel: Button
    private lateinit var browser: FrameLayout
    private lateinit var searchField: EditText
    private lateinit var clearSearch: ImageButton
    private lateinit var kindRow: LinearLayout
    private lateinit var filterRow: LinearLayout
    private lateinit var kindScroll: HorizontalScrollView
    private lateinit var filterScroll: HorizontalScrollView
    private lateinit var controls: LinearLayout
    private lateinit var statusText: TextView
    private val chipScrollPending = Ref.BooleanRef()
    private val kindWide = Ref.ObjectRef<Boolean?>()
    private val filterWide = Ref.ObjectRef<Boolean?>()

    /** Buttons keyed by what they select: kind chips by kind, filter chips by filter. */
    val rowButtons = LinkedHashMap<String, Button>()
    private val kindButtons = LinkedHashMap<String, Button>()
    private val filterButtons = LinkedHashMap<String, Button>()

    // ---- Dialogs; MainDialogDismissListener clears each field when its dialog closes ----------

    @JvmField var infoDialog: AlertDialog? = null
    @JvmField var confirmDialog: AlertDialog? = null
    @JvmField var clearDialog: AlertDialog? = null
    @JvmField var categoryDialog: AlertDialog? = null
    @JvmField var menuDialog: AlertDialog? = null
    @JvmField var activeDialog: AlertDialog? = null
    @JvmField var messageDialog: AlertDialog? = null
    /** Dropped together with activeDialog, the row menu it belongs to. */
    @JvmField var actionFunction: (() -> Any?)? = null
    var promptDialog: AlertDialog? = null
    var inputDialog: AlertDialog? = null
    var listDialog: AlertDialog? = null
    var editingDialog: AlertDialog? = null
    var activePopup: AlertDialog? = null
    var searchDialog: AlertDialog? = null
    var searchDialogInput: EditText? = null
    internal var searchDialogSource: CatalogUiState? = null

    /** True while any of the screen's dialogs is showing; focus restores wait for it. */
    val dialogShowing: Boolean
        get() = listOf(
            infoDialog, confirmDialog, clearDialog, categoryDialog, menuDialog, activeDialog,
            messageDialog, promptDialog, inputDialog, listDialog, editingDialog, activePopup, searchDialog,
        ).any { it?.isShowing == true }

    // ---- Launchers; ActivityResultHandler handles their results ------------------------------

    /** The player reports the channel it ended on (variant 2). */
    val openPlaybackLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { ActivityResultHandler(2, this).onActivityResult(it) }

    /** A received list reloads the library (variant 1). */
    val pairingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { ActivityResultHandler(1, this).onActivityResult(it) }

    /**
     * The picked playlist file goes through TaskRunner.importPickedFile with the selection that
     * was current when the picker opened (MainActivityAction2 mode 25).
     */
    val importLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val selection = pendingImport
            pendingImport = null
            if (uri != null && selection != null) {
                lifecycleScope.launch { TaskRunner().importPickedFile(viewModel, selection, uri) }
            }
        }

    // ---- State the parts read and write ------------------------------------------------------

    var pendingImport: ImportSelection? = null
    var pendingFolderSourceId: String? = null
    var pendingAction: (() -> Any?)? = null
    var pendingExtras: Bundle? = null
    var pendingOpen: (() -> Unit)? = null
    var pendingCategory: String? = null
    var pendingChannelId: Long? = null
    var pendingFocusId: Long? = null
    var pendingFocusToken: Long? = null
    internal var pendingFocusState: CatalogUiState? = null
    var pendingFocusRestore = false
    var pendingId: Long? = null
    var pendingLoadJob: Job? = null
    var pendingRename: Pair<*, *>? = null
    var pendingPreviewHandoff: Pair<Long, String>? = null
    var pendingLiveHandoff: String? = null
    var playJob: Job? = null
    var channelActionJob: Job? = null
    var channelActionPending = false
    var lastRowId: Long? = null
    var lastLaunchedChannelId: Long? = null
    var returningChannelId: Long? = null
    var lastRequestId = 0L
    var promptSessionId = 0L
    var focusVersion = 0L
    var focusReassignToken = 0L
    var catalogGeneration = 0L
    var syncPlaybackMetadata = false
    var synopsisOpen = false
    var destroyed = false
    var closing = false
    var navigating = false
    var busy = false
    var inputLocked = false
    var isSearching = false
    var suppressFocus = false
    var focusHeaderFirst = false
    var categoriesBlocked = false
    var catalogExpanded = true
    var catalogToggled = false
    /** No ad SDK is present, so no ads panel ever shows. */
    var adsPanelActive = false
    /** What a row event forwarded by RowActionHandler 4 does: it opens the row. */
    class RowCallbacks(val onRowAction: (ChannelRow) -> Unit)
    val rowCallbacks = RowCallbacks { playRow(it) }
    /** The id of the row in the preview header, else of the row opened last. */
    val selectedItem: Long? get() = selectionHeader.selectedRow?.id ?: lastRowId
    /** The landing (section choice) is shown instead of a section's rows. */
    var inCategories = true
    val landingShown: Boolean get() = inCategories
    /** The section whose landing button takes focus when the landing comes back. */
    var landingFocus = "live"
    /** Set while the search dialog is open, so the controls keep the height they had before it. */
    var layoutCache: Any? = null
    var hasPendingState = false
    var onStateRefreshed: () -> Unit = {}
    /** An interstitial shown before a kind switch (RowActionHandler 5). */
    interface Interstitial {
        val wasDismissed: Boolean
        val isShowing: Boolean
        fun showAdIfReady()
    }
    /** No ad SDK is present, so no interstitial is ever loaded; a kind switch opens at once. */
    var interstitial: Interstitial? = null
    /** The list's web server session, told when it is switched off (MainActivityAction2 16). */
    interface WebServerSession {
        fun onDisabled()
    }
    /** No class in the tree holds a web server session; it stays null. */
    var webServerSession: WebServerSession? = null
    /** The live preview's sleep-timer job, cancelled when the timer runs out (mode 0). */
    var sleepTimer: Job? = null
    /** Bumped on every resume, so StateObserverCoroutine re-reads the device state. */
    val deviceCode = MutableStateFlow(0L)
    private var categoryRequestId = 0L
    private var openRequestId = 0L
    private val searchSuppressed = Ref.BooleanRef()
    private val searchFocusPending = Ref.BooleanRef()
    private var renderedState: CatalogUiState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingExtras = savedInstanceState?.getBundle("catalog_search")
        inCategories = !intent.getBooleanExtra("open_live_catalog", false)

        headerText = DialogViews.createTextView(this, "", 13f, DialogViews.hintColor)
        landing = LandingView(
            this,
            RowActionHandler(this, 5),
            MainActivityAction2(this, 10),
            MainActivityAction2(this, 2),
            MainActivityAction2(this, 12),
            MainActivityAction2(this, 14),
            MainActivityAction2(this, 15),
            headerText,
        )
        landing.addOnLayoutChangeListener(LayoutChangeListener2(landing, this, 0))

        // Header: list title and the page label, which keeps its width on wide headers.
        listTitle = DialogViews.createBodyText(this, getString(R.string.list_landing_name), 20f, 2).also {
            DialogViews.makeHeading(it)
        }
        page = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor)
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(listTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(page)
            addOnLayoutChangeListener(LayoutChangeListener2(this@MainActivity, Ref.ObjectRef<Boolean?>()))
        }

        // Search row: categories, the search field with its clear button, the list menu.
        categories = DialogViews.createButton(this, R.string.categories) { MainActivityAction2(this, 20).invoke() }
        val menuButton = DialogViews.createButton(this, R.string.player_options) { MainActivityAction2(this, 11).invoke() }
        searchField = EditText(this).apply {
            id = View.generateViewId()
            tag = "catalog_search"
            hint = getString(R.string.live_search_open)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(DialogViews.textColor)
            setHintTextColor(DialogViews.hintColor)
            addTextChangedListener(SearchTextWatcher(searchSuppressed, this@MainActivity))
            setOnEditorActionListener(EditorDoneActionListener(1, this@MainActivity))
        }
        clearSearch = ImageButton(this).apply {
            id = View.generateViewId()
            setImageResource(R.drawable.ic_filter_search)
            contentDescription = getString(R.string.clear)
            background = InsetDrawable(DialogViews.createButtonBackground(this@MainActivity), DialogViews.dpToPx(this@MainActivity, 6))
            imageTintList = ColorStateList.valueOf(DialogViews.textColor)
            visibility = View.GONE
        }
        clearSearch.setOnClickListener {
            DispatchingAction(searchSuppressed, searchField, this, clearSearch, searchFocusPending, 7).invoke()
        }
        val searchPanel = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(categories)
            addView(searchField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(clearSearch)
            addView(menuButton)
        }

        // Kind and filter chips; each row sits in its own scroller.
        kindRow = LinearLayout(this)
        for ((kind, label) in arrayOf("live" to R.string.list_landing_tv, "movie" to R.string.movies_library, "series" to R.string.series_library)) {
            val chip = DialogViews.createButton(this, label) { RowActionHandler(this, 3).invoke(kind) }
            chip.tag = "catalog_kind_$kind"
            kindButtons[kind] = chip
            rowButtons[kind] = chip
            DialogViews.addWeighted(kindRow, chip, 0f)
        }
        filterRow = LinearLayout(this)
        for ((filter, label) in arrayOf("all" to R.string.catalog_filter_all, "favorites" to R.string.help_favourites_title)) {
            val chip = DialogViews.createButton(this, label) { viewModel.setCategory(filter) }
            chip.tag = "catalog_filter_$filter"
            filterButtons[filter] = chip
            rowButtons[filter] = chip
            DialogViews.addWeighted(filterRow, chip, 0f)
        }
        kindScroll = HorizontalScrollView(this).apply { isFocusable = false; addView(kindRow) }
        filterScroll = HorizontalScrollView(this).apply { isFocusable = false; addView(filterRow) }

        // Actions: update, clear, and the list tools (import, pairing, diagnostics, lock).
        update = DialogViews.createButton(this, R.string.update_source) { MainActivityAction2(this, 12).invoke() }
        clear = DialogViews.createButton(this, R.string.clear) { MainActivityAction2(this, 13).invoke() }
        val actionRow = LinearLayout(this)
        for (button in listOf(
            update,
            clear,
            DialogViews.createButton(this, R.string.list_import_file) { MainActivityAction2(this, 6).invoke() },
            DialogViews.createButton(this, R.string.pairing_title) { MainActivityAction2(this, 21).invoke() },
            DialogViews.createButton(this, R.string.diagnostic_title) { MainActivityAction2(this, 22).invoke() },
            DialogViews.createButton(this, R.string.parental_unlock) { MainActivityAction2(this, 17).invoke() },
            DialogViews.createButton(this, R.string.display_settings_title) { MainActivityAction2(this, 5).invoke() },
        )) DialogViews.addWeighted(actionRow, button, 0f)
        val actionScroll = HorizontalScrollView(this).apply { isFocusable = false; addView(actionRow) }

        // The status of an update, with cancel beside it once the row is 320dp wide (times the
        // font scale) and below it otherwise.
        cancel = DialogViews.createButton(this, R.string.cancel) { MainActivityAction2(this, 14).invoke() }
        statusText = DialogViews.createTextView(this, "", 14f, DialogViews.hintColor).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val statusPanel = LinearLayout(this).apply { addView(statusText) }
        val statusRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(statusPanel)
            addView(cancel)
        }
        statusRow.addOnLayoutChangeListener(LayoutOrientationListener(this, Ref.ObjectRef(), statusRow, statusPanel, cancel, 3))
        controls = DialogViews.createContentLayout(this).apply {
            addView(header)
            addView(searchPanel)
            addView(kindScroll)
            addView(filterScroll)
            addView(statusRow)
            addView(actionScroll)
        }
        searchPanel.addOnLayoutChangeListener(
            CategoryLayoutListener(
                this, Ref.ObjectRef(), filterScroll, searchPanel, controls, searchField, clearSearch,
                searchFocusPending, categories, menuButton,
            )
        )
        categories.setOnKeyListener(CategoryKeyListener(categories, this, kindButtons.values.first(), update))
        for (chip in kindButtons.values) chip.setOnKeyListener(DpadKeyListener(kindRow, kindButtons, this, kindScroll, categories, update))
        for (chip in filterButtons.values) chip.setOnKeyListener(DpadKeyListener(filterRow, filterButtons, this, filterScroll, categories, update))

        // The rows: the adapter's row events go to RowActionHandler (7 click, 8 focus, 9 menu), and
        // the artwork of each tile loads through l0_2 case 3.
        channelAdapter = CatalogAdapter(
            { RowActionHandler(this, 7).invoke(it) },
            { row, image, label -> lifecycleScope.launch(block = l0_2(this, image, row, label)) },
            { RowActionHandler(this, 8).invoke(it) },
            { RowActionHandler(this, 9).invoke(it) },
        )
        list = RecyclerView(this).apply {
            tag = "catalog_rows"
            id = View.generateViewId()
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = channelAdapter
            itemAnimator = null
        }
        list.addOnLayoutChangeListener(
            ListLayoutListener2(this, kindRow, filterRow, kindWide, kindScroll, filterWide, controls, chipScrollPending, filterScroll)
        )
        emptyText = DialogViews.createTextView(this, getString(R.string.empty_playlist), 16f, DialogViews.hintColor).apply {
            tag = "catalog_empty"
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        retryPage = DialogViews.createButton(this, R.string.library_retry_view) { MainActivityAction2(this, 24).invoke() }.apply {
            visibility = View.GONE
        }
        addUrl = DialogViews.createButton(this, R.string.home_add_list) { MainActivityAction2(this, 18).invoke() }.apply {
            visibility = View.GONE
        }
        previous = DialogViews.createButton(this, R.string.previous) { MainActivityAction2(this, 7).invoke() }
        next = DialogViews.createButton(this, R.string.next) { MainActivityAction2(this, 8).invoke() }
        val pager = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            DialogViews.addWeighted(this, previous, 1f)
            DialogViews.addWeighted(this, next, 1f)
        }
        val listColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(emptyText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(retryPage)
            addView(addUrl)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(pager)
        }
        // The live preview header and its player; RowActionHandler 2 renders the player's state.
        // Keys that leave the header go through RowActionHandler 1 (back to the browser's row),
        // and its row is played through RowActionHandler 0.
        selectionHeader = LivePreviewView(this, MainActivityAction2(this, 1), RowActionHandler(this, 1), RowActionHandler(this, 0))
        timelineAxis = View(this).apply { visibility = View.GONE }
        previewController = PreviewController(
            this,
            selectionHeader.video,
            { MainActivityAction2(this, 3).invoke() as ChannelRow? },
            { MainActivityAction2(this, 4).invoke() as Boolean },
            { RowActionHandler(this, 2).invoke(it) },
        )
        liveBrowser = LiveBrowserView(
            this,
            listColumn,
            RowActionHandler(this, 1),
            RowActionHandler(this, 8),
            { id: Long?, _: View -> focusRow(id) },
            FocusRestorer(focusReassignToken, this, landingShown, list, "", "", list),
        )

        browser = FrameLayout(this).apply {
            addView(landing, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(liveBrowser, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val controlsScroll = MaxHeightScrollView(this).apply { isFocusable = false; addView(controls) }
        val previewScroll = MaxHeightScrollView(this).apply { isFocusable = false; addView(selectionHeader) }
        val root = ResponsiveControlsLayout(this, false, Ref.ObjectRef<View?>().apply { element = controls }, controlsScroll, previewScroll).apply {
            orientation = LinearLayout.VERTICAL
            addView(controlsScroll)
            addView(previewScroll)
            addView(browser, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        contentRoot = root
        setContentView(root)

        onBackPressedDispatcher.addCallback(this) { RowActionHandler(this@MainActivity, 6).invoke(this) }

        // The screen follows the view model while it is at least started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiStateFlow.collect { render(it) }
            }
        }
        lifecycleScope.launch { StateObserverCoroutine(this@MainActivity).observeStarted() }
        lifecycleScope.launch { StateObserverCoroutine(this@MainActivity).observeObservable() }
        lifecycleScope.launch { loadCatalog(this@MainActivity) }
        if (!inCategories) openCategory("live")
    }

    override fun onResume() {
        super.onResume()
        navigating = false
        deviceCode.value = deviceCode.value + 1
        // Search text saved before a recreation comes back once the same page is loaded again.
        StartupRestoreAction(this, searchFocusPending, contentRoot as ResponsiveControlsLayout, categories, searchField, clearSearch, 0).invoke()
    }

    override fun onPause() {
        // Posted focus restores stand down while another screen opens over this one.
        navigating = true
        if (isFinishing) closing = true
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val state = viewModel.uiStateFlow.value
        val text = searchDialogInput?.text?.toString()
        if (text != null) {
            outState.putBundle("catalog_search", Bundle().apply {
                putString("source", state.sourceId)
                putString("generation", state.generation)
                putString("kind", state.kind)
                putString("filter", state.filter)
                putString("query", state.query)
                putString("category", state.category)
                putLong("offset", state.page.offset)
                putString("text", text)
            })
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        destroyed = true
        closing = true
        previewController?.stop()
        super.onDestroy()
    }

    /** MENU on a focused row opens its menu, like a long press (B4). */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && !event.isCanceled) {
            val focused = currentFocus
            val holder = if (focused != null) list.findContainingViewHolder(focused) else null
            val row = holder?.bindingAdapterPosition?.let { channelAdapter.items.getOrNull(it) }
            if (row != null && RowActionHandler(this, 9).invoke(row) == true) return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // ---- Rendering -------------------------------------------------------------------------

    private fun render(state: CatalogUiState) {
        val previousState = renderedState
        renderedState = state
        landing.applyState(state)
        landing.visibility = if (inCategories) View.VISIBLE else View.GONE
        liveBrowser?.visibility = if (inCategories) View.GONE else View.VISIBLE
        controls.visibility = if (inCategories) View.GONE else View.VISIBLE
        selectionHeader.previewVisible = !inCategories && state.kind == "live"
        selectionHeader.updateVisibility()
        val rows = state.page.rows
        liveBrowser?.showPage(rows, !inCategories && state.kind == "live", state.category, state.categories.map(Any::toString))
        val changed = channelAdapter.submitItems(ArrayList(rows))
        channelAdapter.liveActive = state.kind == "live"
        val offset = state.page.offset
        page.text = if (rows.isEmpty()) "" else getString(R.string.page_count, (offset + 1).toString(), (offset + rows.size).toString(), state.page.total.toString())
        // An empty page that is neither loading nor failed shows the list's empty state, for
        // example a search with no match.
        emptyText.visibility = if (state.initialized && rows.isEmpty() && !state.pageLoading && !state.pageFailure) View.VISIBLE else View.GONE
        retryPage.visibility = if (state.pageFailure) View.VISIBLE else View.GONE
        addUrl.visibility = if (state.initialized && !state.canUpdate && state.sourceId == null) View.VISIBLE else View.GONE
        previous.isEnabled = offset > 0L && !state.pageLoading
        next.isEnabled = offset + rows.size < state.page.total && !state.pageLoading
        update.isEnabled = state.initialized && state.canUpdate && !state.loading && !state.mutationBusy
        cancel.visibility = if (state.loading || state.refreshing) View.VISIBLE else View.GONE
        clear.isEnabled = state.initialized && !state.loading && !state.mutationBusy
        categories.isEnabled = !categoriesBlocked && !state.pageLoading && !state.pageFailure
        val status = if (state.loading || state.refreshing || state.message != R.string.ready) getString(state.message) else ""
        if (statusText.text.toString() != status) statusText.text = status
        ActivityRefreshAction(this, kindRow, filterRow, kindWide, kindScroll, filterWide, controls, chipScrollPending, filterScroll).invoke()
        syncInputButton(this, clearSearch, searchFocusPending, searchField)
        if (changed) {
            catalogGeneration++
            lastRequestId++
            // A new page takes focus to its first row only while focus sits on the list itself.
            val focus = currentFocus
            if (focus != null && focus === list) list.post(FocusRestoreTask3(this, lastRequestId, state, focus))
            MainActivityAction(this, 2).run()
        }
        if (previousState == null || previousState.sourceId != state.sourceId) refreshLists()
    }

    /** Runs MainActivityAction 0 and 1: re-renders the current state. */
    fun refreshState() {
        render(viewModel.uiStateFlow.value)
    }

    /** A change that arrived while the screen was busy is applied once it settles. */
    fun applyPendingState() {
        if (!hasPendingState) return
        hasPendingState = false
        viewModel.loadPage(0L)
    }

    /** Shows the row in the preview header and marks it as the list's preview row. */
    fun showRow(row: ChannelRow?) {
        selectionHeader.selectRow(row)
        if (row != null) lastRowId = row.id
        MainActivityAction(this, 2).run()
    }

    /**
     * List settings (editors, file import, pairing) ask for the list PIN first; the PIN prompt runs
     * the action at once when the list has none.
     */
    fun runProtected(action: () -> Any?) {
        val sourceId = viewModel.uiStateFlow.value.sourceId
        if (sourceId == null) action() else CommonUtils.showPinPrompt(this, sourceId, false, action)
    }

    /** A live row can be previewed only on a ready, idle page of the live kind. */
    internal fun isSelectionAvailable(state: CatalogUiState): Boolean =
        !inCategories && state.kind == "live" && state.initialized && !state.pageLoading && !state.pageFailure

    internal fun canPreview(state: CatalogUiState): Boolean = isSelectionAvailable(state) && !busy

    internal fun isRowAllowed(state: CatalogUiState, row: ChannelRow): Boolean =
        !state.pageLoading && !state.pageFailure && state.page.rows.any { it.id == row.id } &&
            ParentalLock(this).isAllowed(row.group, row.adult)

    /** The list menu: rename, list PIN, update, settings and clear (ListDialogClickListener 1). */
    fun openOverflowMenu() {
        if (activePopup?.isShowing == true) return
        val state = viewModel.uiStateFlow.value
        val items = arrayOf(
            getString(R.string.list_rename),
            getString(R.string.list_pin_button),
            getString(R.string.update_source),
            getString(R.string.display_settings_title),
            getString(R.string.clear),
        )
        val dialog = DialogViews.createAndShow(
            DialogViews.createDialogBuilder(this)
                .setTitle(R.string.player_options)
                .setItems(items, ListDialogClickListener(this, state, 1))
                .setNegativeButton(R.string.cancel, null)
        )
        activePopup = dialog
        dialog.setOnDismissListener { if (activePopup === dialog) activePopup = null }
    }

    /** Creates a list (null) or renames one; ActionClickListener 3 saves the name. */
    fun openListEditor(listId: String?) {
        val layout = DialogViews.createContentLayout(this)
        val name = DialogViews.addEditText(layout, R.string.list_name_label, "", InputType.TYPE_CLASS_TEXT)
        name.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(80))
        val existingName = listId?.let { findSavedList(it)?.first }
        if (existingName != null) name.setText(existingName)
        val dialog = DialogViews.createDialogBuilder(this)
            .setTitle(R.string.list_rename)
            .setView(DialogViews.wrapInScrollView(this, layout))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.list_name_save, null)
            .create()
        val inputs = bindDialogInputs(dialog, arrayOf(name))
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                ActionClickListener(inputs.submit, name, this, dialog, listId, existingName?.let { viewModel.uiStateFlow.value.generation }, 3)
            )
        }
        DialogViews.bindImeSubmit(name, dialog)
        DialogViews.styleDialog(dialog, true)
        listDialog = dialog
    }

    /** Adds a list by address (null) or changes the list's address; ActionClickListener 2. */
    fun openSourceEditor(source: SourceConfig?) {
        val layout = DialogViews.createContentLayout(this)
        val address = DialogViews.addEditText(layout, R.string.add_list_m3u_address, source?.address.orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val dialog = DialogViews.createDialogBuilder(this)
            .setTitle(if (source == null) R.string.home_add_list else R.string.add_list_m3u_address)
            .setView(DialogViews.wrapInScrollView(this, layout))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_action, null)
            .create()
        val inputs = bindDialogInputs(dialog, arrayOf(address))
        val state = viewModel.uiStateFlow.value
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                ActionClickListener(inputs.submit, address, this, dialog, source, ImportSelection(state.sourceId, state.generation), 2)
            )
        }
        DialogViews.styleDialog(dialog, true)
        editingDialog = dialog
    }

    /** The dialog's submit check holds while it is still the screen's input dialog. */
    class DialogInputs(val submit: () -> Boolean)

    /**
     * Registers the dialog as the input dialog; its fields are cleared when it closes
     * (DismissHandler 4).
     */
    fun bindDialogInputs(dialog: AlertDialog, texts: Array<EditText>): DialogInputs {
        inputDialog = dialog
        dialog.setOnDismissListener(app.background.DismissHandler(texts, this, dialog, 4))
        return DialogInputs {
            inputDialog === dialog && !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
    }

    /** Replaces the list's source and imports it again into the given selection. */
    fun replaceSource(config: SourceConfig, selection: ImportSelection?) {
        val state = viewModel.uiStateFlow.value
        viewModel.startLoad(config, selection ?: ImportSelection(state.sourceId, state.generation))
    }

    fun updateSource(config: SourceConfig, selection: ImportSelection?) = replaceSource(config, selection)

    /** The preview's fullscreen button plays the previewed row. */
    fun openActivePreviewFullscreen() {
        val row = selectionHeader.selectedRow ?: return
        if (selectionHeader.isPlaybackActive()) playRow(row)
    }

    /** While an update of the list is pending, the update button takes focus instead. */
    fun showPendingUpdate() {
        update.requestFocus()
    }

    internal fun isAdultCategory(state: CatalogUiState, category: String): Boolean =
        BackgroundTaskCoroutine().isAdultCategory(this, state, category)

    fun findSavedList(listId: String): Pair<String?, Int?>? =
        BackgroundTaskCoroutine().findListPosition(this, listId)

    /** Picks a category; a restricted one asks for the parental PIN first (launchCategory). */
    fun selectCategory(category: String?) {
        val requestId = ++categoryRequestId
        val state = viewModel.uiStateFlow.value
        lifecycleScope.launch { launchCategory(category, this@MainActivity, state, requestId) }
    }

    /** A kind chip switches the section while a section is shown (RowActionHandler 3). */
    fun openCategory(kind: String) {
        landingFocus = kind
        viewModel.setMediaKind(kind)
    }

    /**
     * Opens a row: probed first when live, details for films and series when synopsis_on_open is
     * on, SeriesActivity for a series without a stream, the player otherwise (runOpen).
     */
    fun playRow(row: ChannelRow) {
        if (playJob?.isActive == true) return
        val state = viewModel.uiStateFlow.value
        val lock = ParentalLock(this)
        if (!lock.isAllowed(row.group, row.adult)) return
        lastRowId = row.id
        playJob = lifecycleScope.launch { runOpen(this@MainActivity, catalogGeneration, state, lock, row) }
    }

    /** Switches between the landing and a section after inCategories changed. */
    fun reload() {
        landing.visibility = if (inCategories) View.VISIBLE else View.GONE
        liveBrowser?.visibility = if (inCategories) View.GONE else View.VISIBLE
        if (inCategories) {
            previewController?.stop()
            liveBrowser?.reset()
            landing.focusSection(pendingCategory ?: landingFocus)
        } else {
            pendingCategory?.let { landingFocus = it }
        }
        refreshState()
    }

    fun goBack() {
        finish()
    }

    /** Keeps the kind and filter chips in step with the state and scrolls them into view. */
    fun renderCurrent(
        groupRow: LinearLayout,
        groupContainer: LinearLayout,
        groupSelection: Ref.ObjectRef<Boolean?>,
        groupScroll: HorizontalScrollView,
        categorySelection: Ref.ObjectRef<Boolean?>,
        categoryRow: LinearLayout,
        scrollPending: Ref.BooleanRef,
        categoryScroll: HorizontalScrollView,
        selected: String?,
    ) {
        categories.text = selected ?: getString(R.string.categories)
        val state = viewModel.uiStateFlow.value
        applyFilterLayout(this, groupRow, groupContainer, groupSelection, groupScroll, categorySelection, categoryRow, scrollPending, categoryScroll, state.kind)
    }

    /** Marks the chips of the current kind and filter as selected. */
    fun renderSettings() {
        val state = viewModel.uiStateFlow.value
        for ((kind, chip) in kindButtons) chip.isSelected = kind == state.kind
        for ((filter, chip) in filterButtons) chip.isSelected = filter == state.filter
    }

    /** Focuses the row with this id once the list shows it (FocusRestoreTask2). */
    internal fun restoreListFocus(id: Long?, state: CatalogUiState) {
        val position = channelAdapter.indexOfChannel(id)
        val row = channelAdapter.items.getOrNull(position) ?: return
        pendingFocusState = state
        list.scrollToPosition(position)
        list.post(FocusRestoreTask2(list, this, state, state, ParentalLock(this), row, position))
    }

    /** Reopens the search dialog, with the text it held before the recreation. */
    internal fun restoreStartup(
        search: Ref.BooleanRef,
        input: ResponsiveControlsLayout,
        action: Button,
        feedback: EditText,
        clearTarget: ImageButton,
        text: String?,
    ) {
        showSearchDialog(search, input, feedback, clearTarget, text)
    }

    private fun showSearchDialog(
        overlayFlag: Ref.BooleanRef,
        anchor: ResponsiveControlsLayout,
        focusInput: EditText,
        clearButton: ImageButton,
        text: String?,
    ) {
        if (searchDialog?.isShowing == true) return
        val state = viewModel.uiStateFlow.value
        val layout = DialogViews.createContentLayout(this)
        val input = DialogViews.addEditText(layout, R.string.live_search_open, text ?: state.query, InputType.TYPE_CLASS_TEXT)
        input.imeOptions = EditorInfo.IME_ACTION_SEARCH
        input.addTextChangedListener(SearchTextWatcher(Ref.BooleanRef(), this))
        input.setOnEditorActionListener(EditorDoneActionListener(1, this))
        val dialog = DialogViews.createDialogBuilder(this)
            .setTitle(R.string.live_search_open)
            .setView(DialogViews.wrapInScrollView(this, layout))
            .setNegativeButton(R.string.cancel, null)
            .create()
        val dialogRef = Ref.ObjectRef<AlertDialog>().apply { element = dialog }
        val softInputMode = window.attributes.softInputMode
        layoutCache = state
        searchDialog = dialog
        searchDialogInput = input
        searchDialogSource = state
        isSearching = true
        if (state.kind == "live") liveBrowser?.searchOverlayShowing = true
        dialog.setOnDismissListener { d ->
            layoutCache = null
            isSearching = false
            SearchDismissListener(input, this, dialogRef, softInputMode, anchor, state, focusInput, clearButton, overlayFlag).onDismiss(d)
        }
        DialogViews.styleDialog(dialog, true)
    }

    /** A layout change of the rows re-applies the preview header's size. */
    fun refreshListLayout() {
        selectionHeader.availableHeight = list.height
        selectionHeader.updateVisibility()
    }

    /** Flips the row's favourite mark; null when the row no longer matches its entry. */
    fun toggleFavorite(row: ChannelRow, name: String, group: String): Boolean? {
        val repository = (application as GrnApplication).repository
        val entry = repository.findChannel(row.id) ?: return null
        if (entry.name != name || entry.group != group) return null
        repository.toggleFavorite(row.id)
        return repository.isFavorite(row.id)
    }

    /** Reads the list's name and number again for the landing title. */
    fun refreshLists() {
        val sourceId = viewModel.uiStateFlow.value.sourceId ?: return
        lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) { findSavedList(sourceId) }
            landing.setTitle(saved?.second, saved?.first)
            listTitle.text = saved?.first ?: saved?.second?.let { getString(R.string.home_saved_list_number, it) }
                ?: getString(R.string.list_landing_name)
        }
    }

    /** The row menu's second entry: flips the favourite and reports it (favoriteCase). */
    internal suspend fun repairChannel(state: CatalogUiState, row: ChannelRow, generation: String, listKey: Any?) {
        try {
            favoriteCase(this, state, row, row.name, row.group)
        } finally {
            channelActionPending = false
            pendingChannelId = null
        }
    }

    /** The categories button names the selected category. */
    suspend fun onCategoryChanged(category: String?) {
        categories.text = category ?: getString(R.string.categories)
    }

    /** Re-reads the paired device off the main thread (r_2 case 18) and re-renders the screen. */
    @Suppress("UNCHECKED_CAST")
    suspend fun refreshDeviceState() {
        withContext(Dispatchers.IO, r_2(this, null, 18) as suspend CoroutineScope.() -> Any?)
        refreshState()
    }

    /** The diagnostic choice dialog (DialogClickAction 6) opens a report through this name. */
    fun openPinDialog(failureId: String, failed: Boolean) {
        showDiagnostics(this, failureId, failed)
    }

    private fun focusRow(id: Long?) {
        val position = channelAdapter.indexOfChannel(id ?: pendingId)
        val holder = list.findViewHolderForAdapterPosition(if (position < 0) 0 else position)
        holder?.itemView?.requestFocus()
    }

    companion object {
        const val INIT_FLAG = 0
        const val FOCUS_CODE = 0
        const val DEFAULT_CODE = 0
        const val initialValue = 0

        /** Same list, generation, kind, filter, query and category. */
        @JvmStatic
        internal fun isSameCatalog(a: CatalogUiState, b: CatalogUiState): Boolean =
            a.sourceId == b.sourceId && a.generation == b.generation && a.kind == b.kind &&
                a.filter == b.filter && a.query == b.query && a.category == b.category

        @JvmStatic
        internal fun browsingUnchanged(a: CatalogUiState, b: CatalogUiState): Boolean = isSameCatalog(a, b)

        @JvmStatic
        internal fun isSameDisplay(a: CatalogUiState, b: CatalogUiState): Boolean =
            isSameCatalog(a, b) && a.page.offset == b.page.offset

        @JvmStatic
        internal fun isSameScreen(a: CatalogUiState, b: CatalogUiState): Boolean = isSameDisplay(a, b)

        /** The category request is still the newest one, for the catalog it was made on. */
        @JvmStatic
        internal fun isCurrentRequest(requestId: Long, activity: MainActivity, categoryId: String?, catalog: CatalogUiState): Boolean =
            requestId == activity.categoryRequestId &&
                isSameCatalog(catalog, activity.viewModel.uiStateFlow.value) &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        @JvmStatic
        fun openCategory(activity: MainActivity, categoryId: String?) {
            activity.viewModel.selectCategory(categoryId)
        }

        /** The PIN setup offered for a restricted category opens only for the current request. */
        @JvmStatic
        internal fun shouldOpenParental(token: Long, activity: MainActivity, name: String, state: CatalogUiState): Boolean =
            isCurrentRequest(token, activity, name, state)

        @JvmStatic
        internal fun canOpen(id: Long, activity: MainActivity, key: String, state: CatalogUiState): Boolean =
            id == activity.openRequestId && isSameCatalog(state, activity.viewModel.uiStateFlow.value) &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        /** Opens the row of the current page whose id is [key]. */
        @JvmStatic
        fun openItem(activity: MainActivity, key: String) {
            val row = activity.viewModel.uiStateFlow.value.page.rows.firstOrNull { it.id.toString() == key } ?: return
            activity.playRow(row)
        }

        /** A row action still applies while the row is on the page of the same catalog. */
        @JvmStatic
        internal fun isCatalogActionValid(activity: MainActivity, state: CatalogUiState, row: ChannelRow): Boolean {
            val current = activity.viewModel.uiStateFlow.value
            return isSameCatalog(state, current) && activity.isRowAllowed(current, row) &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }

        /** The field and its clear button follow the state; the button shows only with text. */
        @JvmStatic
        fun syncInputButton(activity: MainActivity, button: ImageButton, holder: Ref.BooleanRef, input: EditText) {
            val state = activity.viewModel.uiStateFlow.value
            input.isEnabled = state.initialized && !activity.inputLocked
            updateClearButton(activity, button, holder, input)
        }

        /** Hides the clear button on an empty field; focus on it moves back to the field. */
        @JvmStatic
        fun updateClearButton(activity: MainActivity, button: ImageButton, holder: Ref.BooleanRef, input: EditText) {
            val hasText = input.text.isNotEmpty()
            if (!hasText && button.hasFocus()) {
                holder.element = true
                input.requestFocus()
            }
            button.isEnabled = input.isEnabled
            button.visibility = if (hasText) View.VISIBLE else View.GONE
        }

        /** Puts focus in the search field and shows the keyboard. */
        @JvmStatic
        fun openSearch(activity: MainActivity, button: ImageButton, pendingFocus: Ref.BooleanRef, searchField: EditText) {
            pendingFocus.element = false
            if (!searchField.isEnabled) return
            searchField.requestFocus()
            WindowInsetsControllerCompat(activity.window, searchField).show(WindowInsetsCompat.Type.ime())
            updateClearButton(activity, button, pendingFocus, searchField)
        }

        @JvmStatic
        internal fun onControlsClick(
            activity: MainActivity,
            overlayFlag: Ref.BooleanRef,
            anchor: ResponsiveControlsLayout,
            button: Button,
            input: EditText,
            clearButton: ImageButton,
            text: String?,
        ) {
            activity.showSearchDialog(overlayFlag, anchor, input, clearButton, text)
        }

        /** DPAD_DOWN from the categories button goes to the first shown chip, else [previous]. */
        @JvmStatic
        fun updateCategoryFocus(activity: MainActivity, next: Button, previous: Button, fromChip: Boolean) {
            val chip = activity.kindButtons[activity.viewModel.uiStateFlow.value.kind]
            if (!fromChip && chip != null && chip.isShown && chip.isEnabled && chip.requestFocus()) return
            if (next.isShown && next.isEnabled && next.requestFocus()) return
            moveFocus(activity, previous)
        }

        @JvmStatic
        fun moveFocus(activity: MainActivity, target: Button) {
            if (target.isShown && target.isEnabled && target.requestFocus()) return
            activity.focusRow(activity.pendingId)
        }

        /** DPAD_DOWN from a chip row goes to the rows, else to [bottom], else to [top]. */
        @JvmStatic
        fun moveFocusDown(activity: MainActivity, bottom: Button, top: Button, vertical: Boolean) {
            val holder = activity.list.findViewHolderForAdapterPosition(0)
            if (!vertical && activity.list.isShown && holder?.itemView?.requestFocus() == true) return
            if (bottom.isShown && bottom.isEnabled && bottom.requestFocus()) return
            top.requestFocus()
        }

        /**
         * The chip rows sit side by side in [panelC] when both fit its width and stacked
         * otherwise; [widthRef] marks a scroll restore that still has to run.
         */
        @JvmStatic
        fun applyFilterLayout(
            activity: MainActivity,
            panelA: LinearLayout,
            panelB: LinearLayout,
            stateA: Ref.ObjectRef<Boolean?>,
            scrollA: HorizontalScrollView,
            stateB: Ref.ObjectRef<Boolean?>,
            panelC: LinearLayout,
            widthRef: Ref.BooleanRef,
            scrollB: HorizontalScrollView,
            kind: String,
        ) {
            val width = panelC.width - panelC.paddingLeft - panelC.paddingRight
            val fitsA = panelA.width <= width
            val fitsB = panelB.width <= width
            if (stateA.element != fitsA || stateB.element != fitsB) {
                stateA.element = fitsA
                stateB.element = fitsB
                widthRef.element = true
            }
            // The filter chips mean nothing on the live kind's "continue" and films' "recent".
            scrollB.visibility = if (activity.catalogExpanded) View.VISIBLE else View.GONE
            if (widthRef.element) {
                widthRef.element = false
                restoreChipScroll(activity, panelA, panelB, stateA, scrollA, stateB, panelC, widthRef, scrollB, kind)
            }
        }

        /** Scrolls each chip row so that its selected chip is in view. */
        @JvmStatic
        fun restoreChipScroll(
            activity: MainActivity,
            panelA: LinearLayout,
            panelB: LinearLayout,
            stateA: Ref.ObjectRef<Boolean?>,
            scrollA: HorizontalScrollView,
            stateB: Ref.ObjectRef<Boolean?>,
            panelC: LinearLayout,
            widthRef: Ref.BooleanRef,
            scrollB: HorizontalScrollView,
            kind: String,
        ) {
            activity.kindButtons[kind]?.let { scrollA.smoothScrollTo(it.left, 0) }
            activity.filterButtons[activity.viewModel.uiStateFlow.value.filter]?.let { scrollB.smoothScrollTo(it.left, 0) }
        }

        /**
         * Links D-pad focus along the search row: first button, search field, clear button,
         * second button. The clear button is skipped while it is hidden.
         */
        @JvmStatic
        fun layoutSearchControls(
            landscapePanel: LinearLayout,
            activity: MainActivity,
            sortButton: ImageButton,
            widthRef: Ref.BooleanRef,
            firstButton: Button,
            searchField: EditText,
            secondButton: Button,
        ) {
            firstButton.nextFocusRightId = searchField.id
            searchField.nextFocusLeftId = firstButton.id
            val afterField = if (sortButton.visibility == View.VISIBLE) sortButton.id else secondButton.id
            searchField.nextFocusRightId = afterField
            sortButton.nextFocusRightId = secondButton.id
            secondButton.nextFocusLeftId = afterField
            updateClearButton(activity, sortButton, widthRef, searchField)
        }

        /** A failed import opens its own report; otherwise the current one opens. */
        @JvmStatic
        fun showDiagnostics(activity: MainActivity, failureId: String?, failed: Boolean) {
            val intent = Intent(activity, DiagnosticActivity::class.java)
            if (failed && failureId != null) intent.putExtra("diagnostic_failure_id", failureId)
            activity.startActivity(intent)
        }

        /**
         * Names the list once the library has loaded; the view model reads the list that Home
         * selected itself (LibraryViewModel.loadSelection) and loads its first page.
         */
        @JvmStatic
        suspend fun loadCatalog(activity: MainActivity): Any? {
            val viewModel = activity.viewModel
            viewModel.uiStateFlow.first { it.initialized }
            activity.refreshLists()
            return Unit
        }
    }
}
