/*
 * Holds one immutable snapshot of the catalog screen's state. Every property has a default, so
 * CatalogUiState() is a complete starting state, and changes are made by copying it with new
 * values.
 */
package app.ui

import app.backup.ChannelPage
import app.backup.LibraryRepairSummary
import app.importstate.SourceRequest
import com.valvitix.direct.R

data class CatalogUiState(
    val removing: Boolean = false,
    val page: ChannelPage = ChannelPage(emptyList(), 0L, 0L),
    val loading: Boolean = false,
    val pageLoading: Boolean = false,
    val pageFailure: Boolean = false,
    val imported: Long = 0L,
    val invalid: Long = 0L,
    val message: Int = R.string.ready,
    val initialized: Boolean = false,
    val initializationFailed: Boolean = false,
    val canUpdate: Boolean = false,
    val categories: List<Any> = emptyList(),
    val category: String? = null,
    val kind: String = "live",
    val query: String = "",
    @JvmField
    val filter: String = "all",
    val generation: String? = null,
    val sourceId: String? = null,
    val repairSummary: LibraryRepairSummary? = null,
    val httpStatus: Int? = null,
    val failureId: String? = null,
    val redirectPrompt: SourceRequest? = null,
    val refreshing: Boolean = false,
    val mutationBusy: Boolean = false,
    val liveAvailableDuringImport: Boolean = false,
)
