package dev.valvitix.prototype

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.RadioButton
import app.backup.StagingRegistry
import app.home.SourceConfig
import app.ui.ProgressSyncJob
import com.valvitix.direct.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StartProgram

/** Backup and restore and the restore plan's paging, reset and cleanup from Settings' backup tile. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    companion object {
        // The config server's policy allows 60 free lists, so a backup can hold more than a page.
        @JvmStatic
        @BeforeClass
        fun serveConfig() = StartProgram.serve(
            "config.example/app-config.php" to """{"schema":1,"revision":1,"settings":{"freeListLimit":60,
                "managementMaintenance":false,"maintenanceMessage":"","announcement":"",
                "supportUrl":"","recommendedVersion":""}}""".toByteArray(),
        )

        @JvmStatic
        @AfterClass
        fun serveNothing() = StartProgram.serve()
    }

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun backupOfTwoListsComesBackAfterAWipe() {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val app = home.application as GrnApplication
        val store = app.repository
        // Two lists from local .m3u files through the app's import; a favourite in one, a film's
        // progress in the other, each through the catalogue's and the player's own code.
        val news = importList(app, "news", "#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1/news1.ts\n")
        val films = importList(app, "films", "#EXTINF:-1 type=\"movie\" group-title=\"Films\",Film One\nhttp://127.0.0.1/film1.mp4\n")
        store.selectList(news)
        store.toggleFavorite(rows(app, news, "live").single().id)
        store.selectList(films)
        val film = rows(app, films, "movie").single()
        runBlocking { ProgressSyncJob(app, store.findChannel(film.id)!!, 60_000L, 600_000L, false, films).run() }

        val screen = openBackupScreen(home)
        val backup = folder.newFile("GRN-backup.grnb")
        val file = document(backup)
        // Export with a password to the document the user picks; a confirmation that
        // differs keeps the password dialog open with its error.
        StartProgram.button(screen.window.decorView, screen.getString(R.string.backup_export)).performClick()
        pick(screen, Intent.ACTION_CREATE_DOCUMENT, file)
        enterPassword("secret 1", "secret 2")
        assertTrue(StartProgram.describe(screen).contains(screen.getString(R.string.backup_password_invalid)))
        enterPassword("secret 1", "secret 1")
        settleUntil(screen, R.string.backup_export_complete)
        assertTrue(backup.length() > 0)

        store.clearAll()
        assertEquals(0, store.lists().size)

        // A wrong password shows the screen's error; the right one previews the plan.
        StartProgram.button(screen.window.decorView, screen.getString(R.string.backup_restore)).performClick()
        pick(screen, Intent.ACTION_OPEN_DOCUMENT, file)
        enterPassword("wrong", null)
        settleUntil(screen, R.string.backup_failed)
        val plan = openPlan(screen, file)
        radios(plan.window!!.decorView).first().performClick()
        StartProgram.settle()
        plan.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StartProgram.settle()
        settleUntil(screen, R.string.backup_pending_guide)
        // The restore gives the lists new ids; they are found by their names.
        val restored = store.lists().associateBy({ store.listTitle(it.first) }, { it.first })
        assertEquals(setOf("news", "films"), restored.keys)
        store.selectList(restored.getValue("news"))
        assertTrue(rows(app, restored.getValue("news"), "live").single().favorite)
        store.selectList(restored.getValue("films"))
        assertEquals(60_000L, rows(app, restored.getValue("films"), "movie").single().resumePosition)
    }

    @Test
    fun planPagesResetsAndStaleStagingGoes() {
        val home = StartProgram.launch()
        ShadowDialog.getLatestDialog()?.dismiss()
        val app = home.application as GrnApplication
        // What a backup and a restore that the process did not outlive leave behind.
        val registry = StagingRegistry(app)
        val stale = UUID.randomUUID().toString() + ".grn"
        val staged = File(app.filesDir, "backup-staging/$stale.part").apply { parentFile!!.mkdirs(); writeText("partial") }
        registry.reserve(stale, false)
        app.openOrCreateDatabase("backup-restore-stale.db", 0, null).close()
        registry.claim("backup-restore-stale.db")
        repeat(51) { app.repository.saveSource(SourceConfig("m3u", "http://127.0.0.1/list$it.m3u"), null, null, "list $it", null) }

        val screen = openBackupScreen(home)
        val file = document(folder.newFile("GRN-backup.grnb"))
        export(screen, file)
        assertFalse(staged.exists())
        assertFalse(app.getDatabasePath("backup-restore-stale.db").exists())
        assertEquals(emptyList<String>(), registry.allNames() + registry.pendingNames().map { it.first })

        // Fifty sources a page: Next shows the 51st, Previous the first fifty again.
        val plan = openPlan(screen, file).window!!.decorView
        fun range() = StartProgram.describe(screen).lines().single { it.startsWith("Backups ") }
        assertEquals(screen.getString(R.string.backup_sources_range, "1", "50"), range())
        StartProgram.button(plan, screen.getString(R.string.backup_sources_next)).performClick()
        StartProgram.settle()
        assertEquals(screen.getString(R.string.backup_sources_range, "51", "51"), range())
        StartProgram.button(plan, screen.getString(R.string.backup_sources_previous)).performClick()
        StartProgram.settle()
        assertEquals(screen.getString(R.string.backup_sources_range, "1", "50"), range())

        // Cancel resets the screen and drops the staged restore.
        val stage = registry.allNames().single()
        StartProgram.button(screen.window.decorView, screen.getString(R.string.backup_cancel)).performClick()
        settleUntil(screen, R.string.backup_cancelled)
        assertFalse(app.getDatabasePath(stage).exists())
    }

    private fun export(screen: Activity, file: Uri) {
        StartProgram.button(screen.window.decorView, screen.getString(R.string.backup_export)).performClick()
        pick(screen, Intent.ACTION_CREATE_DOCUMENT, file)
        enterPassword("secret 1", "secret 1")
        settleUntil(screen, R.string.backup_export_complete)
    }

    /** Opens [file] with the right password; returns the restore plan's dialog. */
    private fun openPlan(screen: Activity, file: Uri): AlertDialog {
        StartProgram.button(screen.window.decorView, screen.getString(R.string.backup_restore)).performClick()
        pick(screen, Intent.ACTION_OPEN_DOCUMENT, file)
        enterPassword("secret 1", null)
        StartProgram.settle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun importList(app: GrnApplication, name: String, body: String): String {
        val before = app.repository.lists().map { it.first }.toSet()
        val file = document(folder.newFile("$name.m3u").apply { writeText("#EXTM3U\n$body") })
        runBlocking { app.settings.runImport(UUID.randomUUID().toString(), name, UUID.randomUUID().toString(), SourceConfig("file", file.toString())) }
        return app.repository.lists().map { it.first }.single { it !in before }
    }

    private fun rows(app: GrnApplication, list: String, kind: String) = runBlocking {
        val (generation, config, _) = app.repository.loadSelection()!!
        app.repository.loadPage(list, config, kind, "all", generation, "", null, 0L, false, false).rows
    }

    private fun openBackupScreen(home: Activity): BackupActivity {
        StartProgram.button(home.window.decorView, home.getString(R.string.home_settings)).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        StartProgram.settle()
        StartProgram.button(settings.window.decorView, settings.getString(R.string.backup_title)).performClick()
        val backup = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        StartProgram.settle()
        return backup
    }

    /** [file] as the content Uri a documents provider gives for it. */
    private fun document(file: File): Uri {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.name)
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStreamSupplier(uri) { FileInputStream(file) }
        resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        return uri
    }

    /** Answers the document picker that the screen started with [uri]. */
    private fun pick(screen: Activity, action: String, uri: Uri) {
        StartProgram.settle()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        StartProgram.settle()
    }

    private fun enterPassword(password: String, confirm: String?) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = edits(dialog.window!!.decorView)
        fields[0].setText(password)
        if (confirm != null) fields[1].setText(confirm)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun settleUntil(screen: Activity, message: Int) {
        val text = screen.getString(message)
        StartProgram.settleUntil(40, 5) { StartProgram.describe(screen).contains(text) }
        assertTrue(StartProgram.describe(screen), StartProgram.describe(screen).contains(text))
    }

    private fun edits(view: android.view.View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun radios(view: android.view.View): List<RadioButton> = when (view) {
        is RadioButton -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { radios(view.getChildAt(it)) }
        else -> emptyList()
    }
}
