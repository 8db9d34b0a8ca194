/*
 * Loads one browse page for BrowseViewModel and publishes it to uiState only while the request is
 * still current. ChannelPageQuery and SelectionQueryJob run on the IO dispatcher, and after each
 * hop generation is compared with viewModel.loadGeneration, so a newer load silently wins. A
 * changed filter, source or sort triggers reloadContent, and changed parental or adult-content
 * settings trigger reloadPage. A MissingItemException first tries LibraryRepairJob under the same
 * checks, and failures that pass these checks mark the page as failed.
 */
package app.ui

import app.background.ParentalLock
import app.home.SourceConfig
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class PageLoadTask(

    private val delayMs: Long,

    private val generation: Long,

    private val viewModel: BrowseViewModel,

    private val sourceId: String?,

    private val kind: String?,

    private val filter: String?,

    private val sort: String?,

    private val sourceConfig: SourceConfig?,

    private val parentalContentAllowed: Boolean,

    private val adultContentHidden: Boolean,

    private val query: String?,

    private val category: String?,

    private val position: Long

) {

    suspend fun run() {

        try {

            // The wait sits inside try, so cancellation during it takes the rethrow branch instead
            // of marking the load failed.
            if (delayMs > 0L) delay(delayMs)

            val (page, rows, summary) = withContext(Dispatchers.IO) {

                ChannelPageQuery(viewModel, kind, sourceId, filter, position, category, query).run()

            }

            // A newer load was started while this page was loading; drop this result.
            if (generation != viewModel.loadGeneration) return

            // Another load may begin during this second IO hop, so generation is compared again
            // below.
            val selection = withContext(Dispatchers.IO) { SelectionQueryJob(viewModel, 4).run() } as Triple<*, *, *>

            if (generation == viewModel.loadGeneration && viewModel.sourceId == sourceId && viewModel.mediaKind == kind) {

                // The triple is positional: first is the filter, second the source config, third
                // the sort.
                if (selection.first == filter && selection.third == sort && selection.second == sourceConfig) {

                    // Publish only while the parental and adult-content settings still match the ones this page was loaded with.
                    if (parentalContentAllowed == (!viewModel.application().applicationContext.getSharedPreferences("parental", 0)
                            .contains("hash") || !ParentalLock.locked)
                        && adultContentHidden == (viewModel.application() as GrnApplication).repository.settings().hideAdultContent()
                    ) {

                        viewModel.currentPageKey = page.key

                        val state = viewModel.uiState

                        state.value = state.value.copy(

                            page = page,

                            isLoading = false,

                            isLoadingMore = false,

                            loadFailed = false,

                            rows = rows,

                            query = query,

                            sourceId = sourceId,

                            category = category,

                            kind = kind,

                            filter = filter,

                            sort = sort,

                            repairSummary = summary

                        )

                        return

                    }

                    viewModel.reloadPage(0L)

                    return

                }

                // The browse selection changed while loading, so the whole content is reloaded
                // instead of this page.
                viewModel.reloadContent(false)

                return

            }

            // Same generation, but the view model now has another source or kind: the result is
            // dropped and uiState is left untouched.
            return

        } catch (e: CancellationException) {

            throw e

        } catch (e: MissingItemException) {

            if (generation == viewModel.loadGeneration) {

                // A null result skips the selection comparison and goes straight to the
                // content-settings check.
                val repaired = withContext(Dispatchers.IO) { LibraryRepairJob(viewModel, 0).run() } as Triple<*, *, *>?

                if (generation != viewModel.loadGeneration) return

                if (repaired != null && (repaired.first != filter || repaired.third != sort || repaired.second != sourceConfig)) {

                    viewModel.reloadContent(false)

                    return

                }

                // Parental content counts as allowed when no hash is stored in the parental
                // preferences or ParentalLock is unlocked.
                if (parentalContentAllowed != (!viewModel.application().applicationContext.getSharedPreferences("parental", 0)
                        .contains("hash") || !ParentalLock.locked)
                    || adultContentHidden != (viewModel.application() as GrnApplication).repository.settings().hideAdultContent()
                ) {

                    viewModel.reloadPage(0L)

                    return

                }

            }

        } catch (e: Exception) {

        }

        // Reached after a generic exception or after a repair whose checks all matched; the
        // failure shows only if no newer load began.
        if (generation == viewModel.loadGeneration) {

            val state = viewModel.uiState

            state.value = state.value.copy(isLoading = false, isLoadingMore = false, loadFailed = true)

        }

    }

}
