/*
 * Switches the app into or out of demonstration mode, or out of it to add the user's own list, and
 * then restarts the task at the right screen. Intent extras and the current mode decide the
 * direction. Sync is stopped first, data is cleared when entering, and the preference flags and
 * mode are written synchronously. Any failure swaps the screen for an error layout with buttons to
 * go on. Whatever the outcome, the sync flag is set again from the final mode.
 */
package app.ui

import android.content.Context
import android.content.Intent
import app.storage.DefaultPolicy
import com.valvitix.direct.R
import dev.valvitix.prototype.AddListActivity
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemonstrationTransitionActivity.run(app: GrnApplication) {
    val addOwnList = intent.getBooleanExtra("add_own_list", false)
    // With no extras in demo mode, this defaults to false, so the launch leaves demo mode;
    // add_own_list always forces it false.
    val entering = !addOwnList && intent.getBooleanExtra("demo_enter", !app.demonstrationMode)
    try {
        // Both busy checks throw into the catch below, so the error screen shows and nothing is
        // changed.
        if (app.settings.isBusy() || app.stateHolder.isSyncRunning()) throw IllegalStateException("busy")
        val legitimateSyncScope = app.stateHolder
        // Shut down before any data is cleared or the mode flips, so no sync runs against data
        // that is being removed.
        legitimateSyncScope.shutdown()
        if (entering) withContext(Dispatchers.IO) { clearAppDataForDemo(app) }
        val runtimeProfile = app.getSharedPreferences("runtime_profile", Context.MODE_PRIVATE)
        // commit() is synchronous, so check() turns a failed write into an exception that reaches
        // the error screen.
        if (addOwnList) check(runtimeProfile.edit().putBoolean("adding_from_demo", true).commit())
        check(app.setDemonstrationMode(entering))
        check(runtimeProfile.edit().putBoolean("onboarding_resolved", true).commit())
        // apply() writes in the background; nothing after this line reads the removed flag.
        if (entering) runtimeProfile.edit().remove("adding_from_demo").apply()
        val target = if (addOwnList) AddListActivity::class.java else HomeActivity::class.java
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so every activity in the new task
        // is created fresh under the new mode.
        startActivity(
            Intent(this, target)
                .putExtra("adding_from_demo", addOwnList)
                .putExtra("open_demo_list", entering && intent.getBooleanExtra("open_demo_list", false))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        app.stateHolder.syncEnabled = !app.demonstrationMode &&
            !"com.valvitix.direct".startsWith("dev.valvitix.prototype.qa", ignoreCase = false)
        val root = DialogViews.createRootLayout(this)
        val message = getString(R.string.demo_failed)
        DialogViews.addBottomSpaced(root, DialogViews.createBodyText(this, message, 18f, 4))
        // The option to add the user's own list is offered only when the failed attempt was
        // entering demo mode.
        if (entering) {
            DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.demo_add_own, TransitionAction(this, 0)))
        }
        DialogViews.addBottomSpaced(root, DialogViews.createButton(this, R.string.cloud_back, TransitionAction(this, 1)))
        setContentView(DialogViews.wrapInScrollView(this, root))
    } finally {
        // Sync stays off in demo mode and in QA builds.
        app.stateHolder.syncEnabled = !app.demonstrationMode &&
            !"com.valvitix.direct".startsWith("dev.valvitix.prototype.qa", ignoreCase = false)
    }
}

/**
 * Entering demonstration mode starts the demonstration profile from nothing: its catalogue, kept
 * apart from the user's own (PrefixedContext), is emptied and filled again from the sample provider
 * (DefaultPolicy.DEFAULT, at media.example) as the list "Sample Demo", as androidx/lifecycle/r_2.kt
 * mode 10 did in another version's store; that version kept three such lists, which this edition's
 * list limit doesn't allow. Entering fails unless the samples hold live channels, films and series.
 */
internal suspend fun clearAppDataForDemo(app: GrnApplication) {
    val store = app.demoRepository
    store.clearAll()
    AppViewModel(app, store).runImport(UUID.randomUUID().toString(), "Sample Demo", UUID.randomUUID().toString(), DefaultPolicy.DEFAULT)
    val kinds = store.readableDatabase.rawQuery(
        "SELECT DISTINCT c.kind FROM channels c JOIN saved_sources s ON s.current_generation=c.generation", null,
    ).use { buildSet { while (it.moveToNext()) add(it.getString(0)) } }
    check(store.listSources().size == 1 && kinds.containsAll(listOf("live", "movie", "series")))
}
