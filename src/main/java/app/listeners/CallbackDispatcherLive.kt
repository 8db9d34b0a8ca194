package app.listeners

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException

import com.valvitix.direct.R

import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.NoticesActivity

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlin.jvm.internal.Ref

import app.backup.CatalogIncompleteException
import app.backup.RestoreDatabase
import app.backup.BackupState
import catalogue.EncryptedCatalogue
import app.guide.HttpStatusException
import app.net.InvalidRedirectException
import app.net.RedirectLoopException
import app.source.AuthException
import app.source.SourceException
import app.ui.DialogViews
import app.ui.EmptyPlaylistException
import app.ui.ImportState


/**
 * One-argument callable whose work is chosen by selector. Any value outside 0..12 runs the last
 * branch. The live part of CallbackDispatcher.kt (app.listeners): selector 11 and its constructor
 * are kotlinx's mutex unlock callback, which no project code builds; CallbackDispatcher.kt stays
 * as it came, out of the build.
 */
class CallbackDispatcher(
    val selector: Int,
    val target: Any?,
) : (Any?) -> Any? {

    override fun invoke(argument: Any?): Any? {
        when (selector) {
            6 -> {
                val activity = target as BackupActivity
                activity.handleBack()
                return Unit
            }
            7 -> {
                val error = target as Exception
                val state = argument as ImportState
                // The first matching branch wins, so a more specific exception type must stay
                // above any supertype. Anything unmatched maps to import_failed.
                return state.copy(
                    message = when (error) {
                        is CancellationException -> R.string.import_cancelled
                        is SQLiteFullException -> R.string.import_storage_full
                        is EmptyPlaylistException -> R.string.empty_playlist
                        is CatalogIncompleteException -> R.string.catalog_incomplete_preserved
                        is SourceException -> if (error.blocked) R.string.source_blocked else R.string.source_html
                        is HttpStatusException -> R.string.source_http_error
                        is UnknownHostException -> R.string.source_dns_error
                        is SocketTimeoutException -> R.string.source_timeout
                        is SSLException -> R.string.source_tls_error
                        is AuthException -> R.string.xtream_auth_failed
                        is InvalidRedirectException -> R.string.import_redirect_invalid
                        is RedirectLoopException -> R.string.import_redirect_loop
                        else -> R.string.import_failed
                    },
                )
            }
            8 -> {
                val processed = target as Ref.LongRef
                val state = argument as ImportState
                // Copies the counter's value at call time. Later increments need another call.
                return state.copy(imported = processed.element)
            }
            9 -> {
                val activity = target as HomeActivity
                val dialog = activity.pendingDialog
                // A new exit dialog is built only when none is showing, so repeated back presses
                // do not stack dialogs.
                if (dialog == null || !dialog.isShowing) {
                    val exitDialog = DialogViews.createDialogBuilder(activity)
                        .setTitle(R.string.exit_title)
                        .setMessage(R.string.exit_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.exit_confirm, DialogClickHandler(3, activity))
                        .create()
                    DialogViews.styleDialog(exitDialog, false)
                    // Cancel gets initial focus.
                    exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
                    activity.pendingDialog = exitDialog
                }
                return Unit
            }
            10 -> {
                val context = target as NoticesActivity
                val name = argument as String
                // The whole asset is read as UTF-8, and use closes the reader.
                return context.assets.open("licenses/$name")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }
            12 -> {
                val database = target as RestoreDatabase
                val plan = argument as BackupState
                val localId = plan.id
                // require throws IllegalArgumentException if the stored record's id differs from
                // localId.
                require(database.loadSource(localId).source == localId)
                return Unit
            }
            else -> {
                val handle = target as EncryptedCatalogue
                val plan = argument as BackupState
                // Both lookups must find no row, or check throws IllegalStateException. LIMIT 1
                // stops at the first match.
                val sourceExists = (handle.backend as SQLiteDatabase).rawQuery(
                    "SELECT 1 FROM saved_sources WHERE id=? OR current_generation=? LIMIT 1",
                    arrayOf(plan.listId, plan.generation),
                ).use { it.moveToFirst() }
                check(!sourceExists)
                check(
                    !(handle.backend as SQLiteDatabase).rawQuery(
                        "SELECT 1 FROM channels WHERE generation=? LIMIT 1",
                        arrayOf(plan.generation),
                    ).use { it.moveToFirst() },
                )
                return Unit
            }
        }
    }
}
