/*
 * Routes one argument to one of many behaviours, picked by an integer selector fixed at
 * construction, with `target` holding the receiver that behaviour needs. Selectors 0–5 forward to
 * static helpers on other types. Selectors 6 and 9 act on activity UI, and 7 and 8 return updated
 * `ImportState` copies. Selector 10 reads a license asset, and 12 and every higher value run
 * restore precondition checks. Every cast is unchecked, so a caller must pair each selector with
 * matching target and argument types or `invoke` throws `ClassCastException`.
 */
package app.listeners

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.graphics.Bitmap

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
import app.backup.RestorePlan
import app.db.DatabaseHandle
import app.net.HttpStatusException
import app.net.InvalidRedirectException
import app.net.RedirectLoopException
import app.source.AuthException
import app.source.SourceException
import app.ui.DialogViews
import app.ui.EmptyPlaylistException
import app.ui.ImportState

import app.sync2.b_2
import app.sync2.c_2

import yads.e54
import yads.f6_2
import yads.np3
import yads.nr5
import yads.qv3
import yads.wm3
import yads.x34
import yads.x52
import yads.xk5
import yads.y11
import yads.yw4
import yads.zc4

class CallbackDispatcher(
    val selector: Int,
    val target: Any?,
) : (Any?) -> Any? {

    /**
     * Always builds selector 11 with the mutex as target; `owner` is only a constructor argument
     * and is not kept.
     */
    constructor(mutex: c_2, owner: b_2) : this(
        selector = 11,
        target = mutex,
    ) {
    }

    /**
     * Each branch returns its own result; branches that act only for side effects return `Unit`,
     * so callers that ignore the result see the same value whichever branch ran.
     */
    override fun invoke(argument: Any?): Any? {
        val unit = Unit
        when (selector) {
            0 -> return wm3.a(target as wm3, argument as np3)
            1 -> return x34.a(target as x34, argument as qv3)
            2 -> return x52.a(target as x52, argument as nr5)
            3 -> return xk5.a(target as xk5, argument as e54)
            // The target is cast to `yw4` while the helper called lives on `y11`, so the target
            // type here differs from the helper's owner.
            4 -> return y11.a(target as yw4, argument as Bitmap)
            5 -> return zc4.a(target as Set<*>, argument as f6_2)
            6 -> {
                val activity = target as BackupActivity
                activity.handleBack()
                return unit
            }
            7 -> {
                // The error is the captured target and the state is the argument. `when` takes the
                // first matching type, so order matters. For example, a `SourceException` with
                // `blocked` true gives `source_blocked`, and any type not listed falls through to
                // `import_failed`. `copy` changes only `messageRes` and keeps every other field.
                val error = target as Exception
                val state = argument as ImportState
                return state.copy(
                    messageRes = when (error) {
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
                // The counter is read when `invoke` runs, not when this object is built, so the
                // state reflects the latest value written to the shared ref.
                val processed = target as Ref.LongRef
                val state = argument as ImportState
                return state.copy(processed = processed.element)
            }
            9 -> {
                val activity = target as HomeActivity
                val dialog = activity.exitDialog
                // A new exit dialog is built only when none exists or the last one was dismissed,
                // so repeated triggers never stack dialogs.
                if (dialog == null || !dialog.isShowing) {
                    val exitDialog = DialogViews.builder(activity)
                        .setTitle(R.string.exit_title)
                        .setMessage(R.string.exit_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.exit_confirm, DialogActionHandler(3, activity))
                        .create()
                    DialogViews.show(exitDialog, false)
                    // `-2` is `DialogInterface.BUTTON_NEGATIVE`, so Cancel holds focus and a
                    // default key press does not confirm the exit.
                    exitDialog.getButton(-2).requestFocus()
                    // Stored so that the check above sees it on the next trigger.
                    activity.exitDialog = exitDialog
                }
                return unit
            }
            10 -> {
                val context = target as NoticesActivity
                val name = argument as String
                // Reads the whole asset `licenses/<name>` as UTF-8 text; `use` closes the reader
                // even when reading throws, and a missing asset raises an `IOException` from
                // `open`.
                return context.assets.open("licenses/$name")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }
            11 -> {
                val mutex = target as c_2
                mutex.f(null)
                return unit
            }
            12 -> {
                val database = target as RestoreDatabase
                val plan = argument as RestorePlan
                val localId = plan.localId
                // Throws `IllegalArgumentException` when the record looked up for `localId`
                // carries a different id.
                require(database.getRecordBySource(localId).id == localId)
                return unit
            }
            else -> {
                val handle = target as DatabaseHandle
                val plan = argument as RestorePlan
                // Returns true when at least one saved source already has `id` equal to `remoteId`
                // or `current_generation` equal to `label`; `LIMIT 1` stops the scan at the first
                // hit and `use` closes the cursor.
                val sourceExists = (handle.connection as SQLiteDatabase).rawQuery(
                    "SELECT 1 FROM saved_sources WHERE id=? OR current_generation=? LIMIT 1",
                    arrayOf(plan.remoteId, plan.label),
                ).use { it.moveToFirst() }
                // Fails with `IllegalStateException` when that source row exists.
                check(!sourceExists)
                // Also fails when any channel already carries `label` as its generation, so both
                // tables must be free of it before the restore proceeds.
                check(
                    !(handle.connection as SQLiteDatabase).rawQuery(
                        "SELECT 1 FROM channels WHERE generation=? LIMIT 1",
                        arrayOf(plan.label),
                    ).use { it.moveToFirst() },
                )
                return unit
            }
        }
    }
}
