/*
 * Serves as the base activity that keeps screens consistent with the theme and with demonstration
 * mode. In demo mode the base context is wrapped in PrefixedContext. onCreate stores the theme and
 * accent it applied, and onPostResume recreates the activity if either has changed since. Most
 * content views are placed in a frame with a version badge and a cloud sync notice. The notice
 * follows the home screen's sync state. Every activity launch passes through one checkpoint that
 * sends demo users to the transition screen or blocks screens that demo mode doesn't offer.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import app.storage.PrefixedContext
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DemonstrationTransitionActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.LaunchActivity
import dev.valvitix.prototype.PlayerActivity
import dev.valvitix.prototype.SettingsActivity
import kotlinx.coroutines.launch

abstract class ThemedBaseActivity : androidx.activity.ComponentActivity() {

    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Set in onCreate and compared with current settings in recreateIfThemeChanged; they hold what
     * this instance was built with.
     */
    var lightTheme = false
    var accentColor = AccentOption.ORANGE

    /**
     * The wrapper is chosen once, when the activity attaches, so a mode change only affects
     * activities created afterwards.
     */
    public final override fun attachBaseContext(newBase: Context) {
        val app = newBase.applicationContext as? GrnApplication
        super.attachBaseContext(if (app != null && app.demonstrationMode) PrefixedContext(newBase) else newBase)
    }

    /**
     * Returns true when the theme differs even if recreate() was skipped because the activity is
     * finishing or destroyed.
     */
    fun recreateIfThemeChanged(): Boolean {
        val changed = AppHelpers.isLightThemeActive(this, this is PlayerActivity) != lightTheme ||
            AppHelpers.resolveAccent(this) != accentColor
        if (changed && !isFinishing && !isDestroyed) recreate()
        return changed
    }

    fun showDemoUnavailableDialog() {
        DialogViews.createDialogBuilder(this)
            .setTitle(R.string.demo_title)
            .setMessage(R.string.demo_unavailable)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .let { DialogViews.styleDialog(it, true) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        accentColor = AppHelpers.resolveAccent(this)
        lightTheme = AppHelpers.isLightThemeActive(this, this is PlayerActivity)
        // setTheme has to run before super.onCreate so that views built afterwards use the light
        // theme.
        if (lightTheme) setTheme(R.style.AppThemeLight)
        super.onCreate(savedInstanceState)
        val display = applicationContext.getSharedPreferences("display", Context.MODE_PRIVATE)
        if (display.getBoolean("large_text", false)) {
            // Any stored true value is reset to false on every creation; a failed synchronous
            // write throws.
            check(display.edit().putBoolean("large_text", false).commit())
        }
        if ((this is HomeActivity) || (this is SettingsActivity)) {
            // Only these two screens run autoRefreshBehavior, and it is cancelled with the
            // activity's lifecycle.
            lifecycleScope.launch { AutoRefreshJob(this@ThemedBaseActivity, 1)() }
        }
    }

    public final override fun onPostResume() {
        super.onPostResume()
        // Checked on each resume, so theme changes made on another screen take effect when the
        // user comes back.
        recreateIfThemeChanged()
    }

    override fun setContentView(view: View?) {
        // These cases skip the badge and notice and set the view unchanged.
        if (
            view == null ||
            this is PlayerActivity ||
            this is LaunchActivity ||
            this is DemonstrationTransitionActivity
        ) {
            super.setContentView(view)
            return
        }
        val version = DialogViews.createTextView(
            this,
            getString(R.string.app_version_badge, "1.2.0-web"),
            11f,
            DialogViews.hintColor,
        ).apply {
            tag = "installed_version"
            gravity = Gravity.END
            alpha = 0.8f
            isFocusable = false
            contentDescription = getString(R.string.app_installed_version, "1.2.0-web")
        }
        val syncNotice = DialogViews.createTextView(this, getString(R.string.cloud_state_not_synced), 11f, DialogViews.outlineColor).apply {
            tag = "sync_notice"
            alpha = 0.9f
            isFocusable = false
            // Hidden until the sync collection below reports a state other than Synced.
            visibility = View.GONE
            // A polite live region lets accessibility services announce text changes without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(
                DialogViews.dpToPx(this@ThemedBaseActivity, 12),
                DialogViews.dpToPx(this@ThemedBaseActivity, 10),
                DialogViews.dpToPx(this@ThemedBaseActivity, 12),
                DialogViews.dpToPx(this@ThemedBaseActivity, 10),
            )
            setOnClickListener { showDemoUnavailableDialog() }
            isFocusable = false
            ViewCompat.setAccessibilityDelegate(this, ui.accessibility.NestedScrollViewAccessibilityDelegate(1))
        }
        // The content fills the frame, the badge sits at the bottom end, and the notice sits at
        // the bottom start on top of the content.
        val wrapper = FrameLayout(this).apply {
            addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(
                version,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.BOTTOM,
                ).apply {
                    marginEnd = DialogViews.dpToPx(this@ThemedBaseActivity, 12)
                    bottomMargin = DialogViews.dpToPx(this@ThemedBaseActivity, 4)
                },
            )
            addView(
                syncNotice,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START or Gravity.BOTTOM,
                ),
            )
        }
        // The lambda adds system bar insets to the fixed margins; for example, a 12 dp margin at
        // density 2 is 24 px, and with a 48 px right bar inset it becomes 72 px. The insets object
        // is returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(wrapper) { _, insets ->
            version.updateLayoutParams<FrameLayout.LayoutParams> {
                marginEnd = DialogViews.dpToPx(this@ThemedBaseActivity, 12) +
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).right
            }
            syncNotice.updateLayoutParams<FrameLayout.LayoutParams> {
                marginStart = DialogViews.dpToPx(this@ThemedBaseActivity, 12) +
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).left
                bottomMargin = DialogViews.dpToPx(this@ThemedBaseActivity, 10) +
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            }
            insets
        }
        super.setContentView(wrapper)
        // On these two screens the notice is never collected, so it stays hidden.
        if (this is HomeActivity || this is CloudManagementActivity) return
        val app = application as? GrnApplication ?: return
        lifecycleScope.launch {
            app.stateHolder.stateStore.collect {
                // The notice shows for both Syncing and NotSynced.
                syncNotice.visibility = if (it.description != CloudSyncStatus.Synced) View.VISIBLE else View.GONE
                syncNotice.text = getString(
                    when (it.description) {
                        CloudSyncStatus.Syncing -> R.string.cloud_state_syncing
                        CloudSyncStatus.Synced -> R.string.cloud_state_synced
                        CloudSyncStatus.NotSynced -> R.string.cloud_state_not_synced
                    }
                )
                syncNotice.contentDescription = syncNotice.text
            }
        }
    }

    final override fun startActivity(intent: Intent) {
        // Forwards here so that both overloads go through the demo checks.
        startActivity(intent, null)
    }

    final override fun startActivity(intent: Intent, options: Bundle?) {
        val app = application as? GrnApplication
        val targetClassName = intent.component?.className
        // With no dot present, the whole name is kept, so
        // "dev.valvitix.prototype.AddListActivity" becomes "AddListActivity" and a bare
        // "AddListActivity" stays as it is.
        val targetName = targetClassName?.substringAfterLast('.', targetClassName)
        // Creating a new list in demo mode goes to the transition screen with add_own_list set,
        // which leaves demo mode; an intent carrying edit_source_id is an edit and launches
        // normally.
        if (
            app?.demonstrationMode == true &&
            targetName == "AddListActivity" &&
            !intent.hasExtra("edit_source_id")
        ) {
            super.startActivity(
                Intent(this, DemonstrationTransitionActivity::class.java).putExtra("add_own_list", true),
                options,
            )
            return
        }
        if (
            app?.demonstrationMode == true &&
            targetName in listOf(
                "CloudManagementActivity",
                "PairingActivity",
                "PortalActivity",
                "SellerAccessActivity",
                "EditionActivity",
                "ServiceInformationActivity",
                "AdPreviewActivity",
            )
        ) {
            // Listed screens aren't opened in demo mode; only the dialog appears.
            showDemoUnavailableDialog()
            return
        }
        // Reached when the application isn't a GrnApplication, when not in demo mode, or for any
        // other target.
        super.startActivity(intent, options)
    }
}
