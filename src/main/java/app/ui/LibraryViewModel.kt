package app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.background.ParentalLock
import app.home.SourceConfig
import app.importstate.ImportPrompt
import app.importstate.ImportStateHolder
import app.library.LibraryPage
import com.valvitix.direct.R
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Holds the library screen state: import, paging, prompts and per-tab saved search and scroll
 * position.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val contentStore = (application as GrnApplication).repository
    val sessionManager = (application as GrnApplication).sessionManager
    val catalogRepository = ImportStateHolder(application)
    private val uiState2 = MutableStateFlow(CatalogUiState())
    val uiStateFlow = uiState2.asStateFlow()
    private var searchText = ""
    private var mediaKind = "live"  // "live", "movie", "series"
    private var category = "all"  // "all", "favorites", "continue", "recent"
    /**
     * Saved search, resume item and scroll offset, keyed by "kind:category" such as "movie:all".
     */
    private val savedStates = LinkedHashMap<String, SavedState>()
    private var libraryJob: Job? = null
    private var pendingSelection: String? = null
    private var loadToken: Any? = null
    private var loadJob: Job? = null
    private var pageJob: Job? = null
    var requestCounter = 0L
    private var refreshing = false
    private var stateRestored = false
    var userInteracted = false
    private var pendingRequest: Pair<String, CompletableDeferred<Boolean>>? = null
    private var selectedItemId: String? = null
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
            sessionManager.events.filterNotNull().collect { onSessionEvent(it) }
        }
        // Starts the first library load; events that arrive before it finishes change only the
        // prompt and progress fields.
        loadLibrary()
    }

    private fun onSessionEvent(event: SessionEvent) {
        val eventAccountId = event.accountId
        val running = event.running
        val sourceId = event.sourceId
        // The event only concerns this screen when it is for the shown account and source.
        val matches = eventAccountId != null && eventAccountId == accountId &&
                selectedItemId in listOfNotNull(event.targetSourceId, sourceId) &&
                !uiState2.value.canUpdate && !event.dismissed
        val current = uiState2.value
        val busy = sessionManager.isBusy
        val active = matches && running
        uiState2.value = current.copy(
            prompt = if (matches) event.prompt else if (pendingRequest != null) uiState2.value.prompt else null,
            removing = active,
            sessionBusy = busy
        )
        // Progress stays frozen once a finished event has set the "selection changed" status, so
        // that message is not overwritten.
        if (matches && (running || uiState2.value.statusResId != R.string.import_selection_changed)) {
            uiState2.value = uiState2.value.copy(
                progressCurrent = event.processed,
                progressTotal = event.total,
                statusResId = event.statusResId,
                importError = null,
                importResult = null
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
                uiState2.value = uiState2.value.copy(prompt = ImportPrompt(nonce, title, message, allowSkip))
            }
            return deferred.await()
        } finally {
            withContext(NonCancellable + Dispatchers.Main) {
                if (pendingRequest?.second === deferred) pendingRequest = null
                if (uiState2.value.prompt?.nonce == nonce) {
                    uiState2.value = uiState2.value.copy(prompt = null)
                }
            }
        }
    }

    fun cancelLoading() {
        // While a session is removing content, cancel its import; otherwise cancel the library
        // import.
        if (uiState2.value.removing) {
            synchronized(sessionManager.lock) { sessionManager.importJob?.cancel() }
        } else {
            libraryJob?.cancel()
        }
    }

    /**
     * Answers both the session manager's request and this model's own request when the nonce
     * matches; an unknown nonce changes nothing.
     */
    fun respondToPrompt(nonce: String, accepted: Boolean) {
        if (uiState2.value.prompt?.nonce == nonce) {
            uiState2.value = uiState2.value.copy(prompt = null)
        }
        val sessionManager = sessionManager
        synchronized(sessionManager.lock) {
            val pending = sessionManager.pendingRequest?.takeIf { it.first == nonce }
            pending?.second?.complete(accepted)
        }
        val request = pendingRequest
        if (request != null && request.first == nonce) {
            uiState2.value = uiState2.value.copy(prompt = null)
            request.second.complete(accepted)
        }
    }

    fun isSignedIn() = signedIn

    fun hasPendingSearch() = selectedItemId != null && !uiState2.value.canUpdate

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
        if (uiState2.value.canUpdate || !uiState2.value.initialized)
            return
        val pendingSelection = pendingSelection
        // A preset owner must still be held by the session manager, otherwise nothing is imported.
        if (pendingSelection != null && !sessionManager.isOwnedBy(pendingSelection))
            return
        // Uses the preset owner or claims a new one; if no owner can be claimed, the import does
        // not start.
        val b = pendingSelection ?: sessionManager.claimOwner() ?: return
        // The preset owner is used for one import only.
        this.pendingSelection = null
        val selectedItemId = selection?.generation ?: selectedItemId
        val ownerId = selection?.sourceId ?: accountId
        val importNonce = UUID.randomUUID().toString()
        // A fresh identity token per import; only the latest import may store its config.
        val loadToken = Any().also { loadToken = it }
        uiState2.value = uiState2.value.copy(
            canUpdate = true, progressCurrent = 0L, progressTotal = 0L, statusResId = R.string.importing,
            importError = null, importResult = null, importDone = false
        )
        libraryJob = viewModelScope.launch {
            contentStore.importSource(config, ownerId, selectedItemId, selection, signedIn, importNonce, b)
            // An older import that finishes after a newer one started does not overwrite
            // sourceConfig.
            if (this@LibraryViewModel.loadToken === loadToken) {
                onImported()
            }
        }
        libraryJob?.invokeOnCompletion {
            // Release the owner only when it was claimed here.
            if (pendingSelection == null) sessionManager.releaseOwner(b)
        }
    }

    fun loadLibrary() {
        val job = loadJob
        // A second call while a load is running is ignored.
        if (job == null || !job.isActive) {
            if (!uiState2.value.initialized) {
                uiState2.value = uiState2.value.copy(
                    isLoading = true, loadFailed = false, statusResId = R.string.library_loading,
                    libraryEmpty = false
                )
                loadJob = viewModelScope.launch {
                    contentStore.loadLibrary()
                    uiState2.value = uiState2.value.copy(initialized = true, isLoading = false, statusResId = 0)
                    loadPage(0L)
                }
            }
        }
    }

    fun loadPage(delayMs: Long) {
        if (!refreshing && uiState2.value.initialized) {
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
            val account = accountId
            val config = sourceConfig
            // Restricted content stays hidden unless a PIN is set and currently unlocked.
            val restricted = !getApplication<Application>().applicationContext
                .getSharedPreferences("parental", 0).contains("hash") || !ParentalLock.unlocked
            val showAll = getApplication<GrnApplication>().settingsStore.current().showAllContent
            uiState2.value = uiState2.value.copy(
                isLoading = true, loadFailed = false, lastPlayedId = lastPlayed,
                mediaKind = kind, searchText = query, categoryId = categoryId
            )
            pageJob = viewModelScope.launch {
                // Debounce: setSearchQuery passes 250 ms, so each keystroke cancels and restarts
                // the wait.
                delay(delayMs)
                val page = contentStore.loadPage(
                    account, config, kind, categoryId, sourceId, query, lastPlayed, offset, restricted, showAll
                )
                if (request == requestCounter) {
                    uiState2.value = uiState2.value.copy(page = page, isLoading = false)
                }
            }
        }
    }

    fun refreshLibrary() {
        if (!uiState2.value.initialized) return
        viewModelScope.launch {
            contentStore.reloadLibrary()
            refresh(false)
        }
    }

    fun refresh(keepPage: Boolean) {
        if (refreshing) return
        if (uiState2.value.initialized && !uiState2.value.canUpdate) {
            pageJob?.cancel()
            val request = ++requestCounter
            uiState2.value = if (keepPage) {
                uiState2.value.copy(isLoading = true, loadFailed = false)
            } else {
                uiState2.value.copy(
                    page = LibraryPage(0L, 0L, emptyList()), isLoading = true, loadFailed = false,
                    items = emptyList()
                )
            }
            pageJob = viewModelScope.launch {
                // While set, loadPage and refresh return at once; finally clears it even on
                // failure or cancellation.
                refreshing = true
                try {
                    contentStore.refresh(accountId, selectedItemId)
                } finally {
                    refreshing = false
                }
                // A newer request made during the refresh takes priority over this reload.
                if (request == requestCounter) loadPage(0L)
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
        uiState2.value = uiState2.value.copy(
            page = LibraryPage(0L, 0L, emptyList()), isLoading = true, loadFailed = false,
            items = emptyList(),
            categoryId = category, searchText = searchText,
            mediaKind = mediaKind, lastPlayedId = lastPlayedId
        )
        loadPage(0)
    }

    fun setSearchQuery(value: String) {
        stateRestored = true
        searchText = value
        // A new query starts at the top of the results.
        savedScrollOffset = 0L
        uiState2.value = uiState2.value.copy(searchText = value)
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
        if (!uiState2.value.initialized || uiState2.value.canUpdate) return
        val sessionManager = sessionManager
        // The busy check, event and job registration happen under one lock, so two calls cannot
        // both start a session.
        synchronized(sessionManager.lock) {
            if (sessionManager.isBusy) return
            val nonce = UUID.randomUUID().toString()
            sessionManager.events.value = SessionEvent(nonce, accountId, sourceId)
            // A lazy start means importJob and the completion handler are in place before the
            // session body runs.
            val job = sessionManager.scope.launch(start = CoroutineStart.LAZY) {
                sessionManager.runSession(nonce, accountId, sourceId, config)
            }
            sessionManager.importJob = job
            // onSessionFinished runs on every way the job can end, including cancellation.
            job.invokeOnCompletion { sessionManager.onSessionFinished(nonce) }
            job.start()
        }
    }
}
