package app.ui

import android.content.Context
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.background.ParentalLock
import app.home.SourceConfig
import app.importstate.SourceRequest
import app.importstate.ImportStateHolder
import app.backup.ChannelPage
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Holds the library screen state: import, paging, prompts and per-tab saved search and scroll
 * position.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    val contentStore = (application as GrnApplication).repository
    val sessionManager = (application as GrnApplication).settingsHolder
    val catalogRepository = ImportStateHolder(application)
    val uiState = MutableStateFlow(CatalogUiState())
    val uiStateFlow = uiState.asStateFlow()
    private var searchText = ""
    private var mediaKind = "live"  // "live", "movie", "series"
    private var category = "all"  // "all", "favorites", "continue", "recent"
    // A category of the list picked by name (selectCategory); null shows every category.
    private var selectedCategory: String? = null
    /**
     * Saved search, resume item and scroll offset, keyed by "kind:category" such as "movie:all".
     */
    val savedStates = LinkedHashMap<String, SavedState>()
    private var libraryJob: Job? = null
    private var pendingSelection: String? = null
    var loadToken: Any? = null
    private var loadJob: Job? = null
    var pageJob: Job? = null
    var requestCounter = 0L
    var refreshing = false
    private var stateRestored = false
    var userInteracted = false
    var pendingRequest: Pair<String, CompletableDeferred<Boolean>>? = null
    // The generation of the shown list, as AppContainer.loadSelection names it.
    var selectedItemId: String? = null
    private var signedIn = false
    var autoLoad = true
    private var pendingLoad: Pair<String, ImportSelection>? = null
    var loaded = false
    var sourceConfig: SourceConfig? = null
    var accountId: String? = null
    var savedScrollOffset = 0L
    var lastPlayedId: String? = null

    init {
        viewModelScope.launch {
            sessionManager.importState.collect { onSessionEvent(it) }
        }
        // Starts the first library load; events that arrive before it finishes change only the
        // prompt and progress fields.
        loadLibrary()
    }

    internal fun onSessionEvent(event: ImportState) {
        val eventAccountId = event.sourceId
        val running = event.running
        val sourceId = event.baseGeneration
        // The event only concerns this screen when it is for the shown account and source.
        val matches = eventAccountId != null && eventAccountId == accountId &&
                selectedItemId in listOfNotNull(event.publishedGeneration, sourceId) &&
                !uiState.value.loading
        val current = uiState.value
        val busy = sessionManager.isBusy()
        val active = matches && running
        uiState.value = current.copy(
            redirectPrompt = if (matches) event.prompt else if (pendingRequest != null) uiState.value.redirectPrompt else null,
            removing = active,
            mutationBusy = busy
        )
        // Progress stays frozen once a finished event has set the "selection changed" status, so
        // that message is not overwritten.
        if (matches && (running || uiState.value.message != R.string.import_selection_changed)) {
            uiState.value = uiState.value.copy(
                imported = event.imported,
                invalid = event.invalid,
                message = event.message,
                failureId = null,
                repairSummary = null
            )
        }
        // The event matched through its target source, so the page is reloaded while the current
        // page stays visible.
        if (matches && sourceId != null && selectedItemId != sourceId) {
            refresh(true)
        }
    }

    // Shows a prompt and suspends until respondToPrompt answers it.
    private suspend fun requestConfirmation(title: String, message: String, allowSkip: Boolean): Boolean {
        // The nonce ties this prompt to this call; answers carrying any other nonce are ignored.
        val nonce = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Boolean>()
        try {
            withContext(Dispatchers.Main) {
                pendingRequest = Pair(nonce, deferred)
                uiState.value = uiState.value.copy(redirectPrompt = SourceRequest(nonce, title, message, allowSkip))
            }
            return deferred.await()
        } finally {
            withContext(NonCancellable + Dispatchers.Main) {
                if (pendingRequest?.second === deferred) pendingRequest = null
                if (uiState.value.redirectPrompt?.nonce == nonce) {
                    uiState.value = uiState.value.copy(redirectPrompt = null)
                }
            }
        }
    }

    /** VerifyParentalContinuation's entry to requestConfirmation (its resume frame re-enters here). */
    suspend fun verifyParental(title: String, message: String, allowSkip: Boolean) = requestConfirmation(title, message, allowSkip)

    fun cancelLoading() {
        // While a session is removing content, cancel its import; otherwise cancel the library
        // import.
        if (uiState.value.removing) {
            sessionManager.importJob?.cancel()
        } else {
            libraryJob?.cancel()
        }
    }

    /**
     * Answers this model's own request, or the session manager's (AppViewModel.probeSource), when
     * the nonce matches; an unknown nonce changes nothing.
     */
    fun respondToPrompt(nonce: String, accepted: Boolean) {
        if (uiState.value.redirectPrompt?.nonce == nonce) {
            uiState.value = uiState.value.copy(redirectPrompt = null)
        }
        synchronized(sessionManager.lock) {
            sessionManager.activeProbe?.takeIf { it.first == nonce }?.second?.complete(accepted)
        }
        val request = pendingRequest
        if (request != null && request.first == nonce) {
            uiState.value = uiState.value.copy(redirectPrompt = null)
            request.second.complete(accepted)
        }
    }

    fun isSignedIn() = signedIn

    fun hasPendingSearch() = selectedItemId != null && !uiState.value.loading

    fun startLoad(config: SourceConfig, selection: ImportSelection) {
        beginImport(
            if (config.kind == "xtream") config.copy(address = config.address.trimEnd('/')) else config,
            selection
        )
    }

    fun beginImport(config: SourceConfig, selection: ImportSelection?) {
        val onImported: suspend () -> Unit = { sourceConfig = config }
        val signedIn = signedIn
        // Only one import at a time, and none before the library has loaded.
        if (uiState.value.loading || !uiState.value.initialized)
            return
        val pendingSelection = pendingSelection
        // A preset owner must still be held by the session manager, otherwise nothing is imported.
        if (pendingSelection != null && !sessionManager.isReservedBy(pendingSelection))
            return
        // Uses the preset owner or claims a new one; if no owner can be claimed, the import does
        // not start.
        val b = pendingSelection ?: sessionManager.reserve() ?: return
        // The preset owner is used for one import only.
        this.pendingSelection = null
        val selectedItemId = selection?.generation ?: selectedItemId
        val ownerId = selection?.sourceId ?: accountId
        val importNonce = UUID.randomUUID().toString()
        // A fresh identity token per import; only the latest import may store its config.
        val loadToken = Any().also { loadToken = it }
        uiState.value = uiState.value.copy(
            loading = true, imported = 0L, invalid = 0L, message = R.string.importing,
            failureId = null, repairSummary = null
        )
        var failure: Int? = null
        libraryJob = viewModelScope.launch {
            failure = withContext(Dispatchers.IO) { contentStore.importSource(config, ownerId, selectedItemId, selection, signedIn, importNonce, b) }
            // An older import that finishes after a newer one started does not overwrite
            // sourceConfig.
            if (this@LibraryViewModel.loadToken === loadToken) {
                onImported()
            }
        }
        libraryJob?.invokeOnCompletion {
            // Release the owner only when it was claimed here.
            if (pendingSelection == null) sessionManager.release(b)
        }
        val importJob = libraryJob
        viewModelScope.launch {
            importJob?.join()
            // Done or cancelled, the import ends here, and the list is read back, as it may have a
            // new generation now; a newer import ends its own.
            if (this@LibraryViewModel.loadToken === loadToken) {
                uiState.value = uiState.value.copy(
                    loading = false,
                    message = if (importJob?.isCancelled == true) R.string.import_cancelled else failure ?: R.string.import_done
                )
                loadSelection()
            }
        }
    }

    fun loadLibrary() {
        val job = loadJob
        // A second call while a load is running is ignored.
        if (job == null || !job.isActive) {
            if (!uiState.value.initialized) {
                uiState.value = uiState.value.copy(
                    pageLoading = true, initializationFailed = false, message = R.string.library_loading
                )
                // A failure shows the landing's retry button (MainActivityAction2 mode 15), which
                // loads the library again.
                val failed = CoroutineExceptionHandler { _, _ ->
                    uiState.value = uiState.value.copy(
                        pageLoading = false, initializationFailed = true, message = R.string.library_start_failed
                    )
                }
                loadJob = viewModelScope.launch(failed) {
                    contentStore.loadLibrary()
                    uiState.value = uiState.value.copy(initialized = true, pageLoading = false, message = R.string.ready)
                    loadSelection()
                }
            }
        }
    }

    fun loadPage(delayMs: Long) {
        if (!refreshing && uiState.value.initialized) {
            // Only one page load runs at a time.
            pageJob?.cancel()
            // Every request takes a new number; only the newest may publish its page. If request 5
            // finishes after request 6 has started, its result is dropped.
            val request = ++requestCounter
            val resumeId = lastPlayedId
            // The resume hint is dropped, along with the scroll offset, when parental lock blocks
            // it or the item is hidden for this account and kind.
            if (resumeId != null) {
                if (ParentalLock(getApplication<Application>()).isAllowed(resumeId, false)) {
                    val acct = accountId
                    if (acct != null && contentStore.hiddenItems.idsFor(acct, mediaKind).contains(resumeId)) {
                        lastPlayedId = null; savedScrollOffset = 0L
                    }
                } else {
                    lastPlayedId = null; savedScrollOffset = 0L
                }
            }
            // Fields are copied now, so changes made during the delay do not mix into this
            // request.
            val sourceId = selectedItemId
            val query = searchText
            val offset = savedScrollOffset
            val lastPlayed = lastPlayedId
            val kind = mediaKind
            val categoryId = category
            val named = selectedCategory
            val account = accountId
            val config = sourceConfig
            // Restricted content stays hidden unless a PIN is set and currently unlocked.
            val restricted = !getApplication<Application>().applicationContext
                .getSharedPreferences("parental", Context.MODE_PRIVATE).contains("hash") || !ParentalLock.unlocked
            // No setting in the tree shows the hidden categories, so they stay hidden.
            val showAll = false
            // The state names the list and generation this page is read from; a list with a
            // source can be updated.
            uiState.value = uiState.value.copy(
                pageLoading = true, pageFailure = false, sourceId = account, generation = sourceId,
                canUpdate = account != null && config != null,
                kind = kind, query = query, filter = categoryId, category = named
            )
            // A page that could not be read shows the retry button (MainActivityAction2 mode 24).
            val failed = CoroutineExceptionHandler { _, _ ->
                if (request == requestCounter) uiState.value = uiState.value.copy(pageLoading = false, pageFailure = true)
            }
            pageJob = viewModelScope.launch(failed) {
                // Debounce: setSearchQuery passes 250 ms, so each keystroke cancels and restarts
                // the wait.
                delay(delayMs)
                // A category picked by name takes the place of the filter; AppContainer reads any
                // other value than its four filters as a category name.
                val page = contentStore.loadPage(
                    account, config, kind, named ?: categoryId, sourceId, query, lastPlayed, offset, restricted, showAll
                )
                // Only the live kind has a category list (AppContainer.fetchChannel).
                val categories = if (kind != "live") emptyList() else withContext(Dispatchers.IO) {
                    contentStore.fetchChannel(0L, null)?.categories.orEmpty()
                }
                if (request == requestCounter) {
                    uiState.value = uiState.value.copy(page = page, pageLoading = false, categories = categories)
                }
            }
        }
    }

    fun refreshLibrary() {
        if (!uiState.value.initialized) return
        viewModelScope.launch {
            contentStore.reloadLibrary()
            refresh(false)
        }
    }

    fun refresh(keepPage: Boolean) {
        if (refreshing) return
        if (uiState.value.initialized && !uiState.value.loading) {
            pageJob?.cancel()
            val request = ++requestCounter
            uiState.value = if (keepPage) {
                uiState.value.copy(pageLoading = true, pageFailure = false)
            } else {
                uiState.value.copy(
                    page = ChannelPage(emptyList(), 0L, 0L), pageLoading = true, pageFailure = false,
                    categories = emptyList()
                )
            }
            val failed = CoroutineExceptionHandler { _, _ ->
                if (request == requestCounter) uiState.value = uiState.value.copy(pageLoading = false, pageFailure = true)
            }
            pageJob = viewModelScope.launch(failed) {
                // While set, loadPage and refresh return at once; finally clears it even on
                // failure or cancellation.
                refreshing = true
                try {
                    contentStore.refresh(accountId, selectedItemId)
                } finally {
                    refreshing = false
                }
                // A newer request made during the refresh takes priority over this reload. The
                // list is read back first, as the refresh gives it a new generation.
                if (request == requestCounter) loadSelection()
            }
            return
        }
        // Without a ready library, or during an import, this just reloads the page; loadPage
        // itself does nothing before the library is loaded.
        loadPage(0L)
    }

    fun restoreState() {
        // Uses the same key that setCategory and setMediaKind save under.
        val k = "$mediaKind:$category"
        val save = savedStates[k]
        searchText = save?.searchText ?: ""
        lastPlayedId = save?.lastPlayedId
        savedScrollOffset = save?.scrollOffset ?: 0L
        if (lastPlayedId != null) {
            if (!ParentalLock(getApplication<Application>()).isAllowed(lastPlayedId!!, false)
            ) {
                lastPlayedId = null; savedScrollOffset = 0L
            }
            // Drop a saved resume hint that points at a hidden item.
            else {
                val repo =
                    contentStore
                val acct = accountId
                if (acct != null && repo.hiddenItems.idsFor(acct, mediaKind)
                        .contains(lastPlayedId as String?)
                ) {
                    lastPlayedId = null; savedScrollOffset = 0L
                }
            }
        }

        // The old list is cleared, so the previous tab's items are not shown while the new page
        // loads.
        // A category picked by name belongs to the kind and filter it was picked in.
        selectedCategory = null
        uiState.value = uiState.value.copy(
            page = ChannelPage(emptyList(), 0L, 0L), pageLoading = true, pageFailure = false,
            categories = emptyList(),
            filter = category, query = searchText,
            kind = mediaKind, category = null
        )
        loadPage(0)
    }

    fun setSearchQuery(value: String) {
        stateRestored = true
        searchText = value
        // A new query starts at the top of the results.
        savedScrollOffset = 0L
        uiState.value = uiState.value.copy(query = value)
        loadPage(250L)
    }

    fun setCategory(value: String) {
        stateRestored = true
        // Unknown or unchanged categories are ignored.
        if (value == category || value !in listOf("all", "favorites", "continue", "recent")) return
        // "continue" is not offered in the live tab.
        if (mediaKind == "live" && value == "continue") return
        // "recent" is live-only.
        if (mediaKind != "live" && value == "recent") return
        // The current tab's state is saved before switching, so returning to it restores search
        // and position.
        val saveKey = "$mediaKind:$category"
        savedStates[saveKey] = SavedState(searchText, lastPlayedId, savedScrollOffset)
        category = value
        restoreState()
    }

    fun setMediaKind(value: String) {
        stateRestored = true
        // "favorites" and "continue" are categories, so they go through setCategory.
        if (value in listOf("favorites", "continue")) {
            setCategory(value)
            return
        }
        if (value == mediaKind || value !in listOf("live", "movie", "series")) return
        val saveKey = "$mediaKind:$category"
        savedStates[saveKey] = SavedState(searchText, lastPlayedId, savedScrollOffset)
        mediaKind = value
        // Every media kind starts on "all", because some categories are valid only for certain
        // kinds.
        category = "all"
        restoreState()
    }

    fun setPendingSelection(ownerId: String?) {
        pendingSelection = ownerId
    }

    fun disableAutoLoad() {
        autoLoad = false
    }

    fun requestSession() {
        val config = sourceConfig ?: return
        val accountId = accountId ?: return
        val sourceId = selectedItemId ?: return
        if (!uiState.value.initialized || uiState.value.loading) return
        // The update imports the list's own source again through beginImport: one import at a
        // time, owned through the session manager (AppViewModel.reserve), cancelled by
        // cancelLoading, and the list is read back when it ends.
        beginImport(config, ImportSelection(accountId, sourceId))
    }

    /**
     * Reads the selected list back from the catalogue (AppContainer.loadSelection: generation,
     * source, list id) and shows its first page. An import or update may have given the list a
     * new generation, and pages of any other generation come back empty.
     */
    suspend fun loadSelection() {
        val selection = withContext(Dispatchers.IO) { contentStore.loadSelection() }
        selectedItemId = selection?.first
        sourceConfig = selection?.second
        accountId = selection?.third
        loadPage(0L)
    }

    /**
     * Picks a category of the list by name (the categories button, after launchCategory's parental
     * check); null shows every category again. The page starts at the top.
     */
    fun selectCategory(name: String?) {
        stateRestored = true
        selectedCategory = name
        savedScrollOffset = 0L
        loadPage(0L)
    }

    /**
     * Names the open list when it has no name yet (the list editor found none to rename); a list
     * itself is only made with its source, on the add-list screen.
     */
    suspend fun createList(name: String) = withContext(Dispatchers.IO) {
        val listId = accountId ?: return@withContext
        val generation = contentStore.getSavedSource(listId)?.generation ?: return@withContext
        contentStore.renameList(listId, generation, name)
    }

    /**
     * Renames the list [listId] while it is still at [expectedGeneration], the generation its
     * editor was opened on (ActionClickListener 3). The result is false when the list is gone or
     * was updated meanwhile.
     */
    suspend fun renameList(listId: String, name: String, expectedGeneration: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            runCatching {
                val generation = contentStore.getSavedSource(listId)?.generation
                if (generation == null || generation != expectedGeneration) {
                    false
                } else {
                    contentStore.renameList(listId, generation, name)
                    true
                }
            }
        }

    /** The list clear (j0_2 case 3) starts browsing afresh: no search, the live kind, every category. */
    fun resetBrowsing() {
        searchText = ""
        mediaKind = "live"
        category = "all"
        selectedCategory = null
    }

    /** A tab's saved search, resume item and scroll offset (savedStates). */
    data class SavedState(val searchText: String, val lastPlayedId: String?, val scrollOffset: Long)
}
