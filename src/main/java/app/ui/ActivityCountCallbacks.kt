package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import dev.valvitix.prototype.GrnApplication
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Counts started activities: a count of 1 means the app came to the foreground, and 0 means it
 * left.
 */
class ActivityCountCallbacks(
    private val activityCounter: Ref.IntRef,
    private val app: GrnApplication
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
    override fun onActivityStarted(activity: Activity) {
        // The first started activity brings the app to the foreground.
        activityCounter.element++
        if (activityCounter.element == 1) ForegroundState.onAppForeground(app.applicationContext)
        // QA builds and demonstration mode skip this background task.
        if (activityCounter.element == 1 && !app.packageName.endsWith(".qa") && !app.demonstrationMode) {
            // Runs on the application scope, so it is not tied to the activity that started it.
            app.appScope.launch { adoptRecoveredImport(app) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The count never drops below zero, even if a stop arrives without a matching start.
        activityCounter.element = maxOf(0, activityCounter.element - 1)
        if (activityCounter.element == 0) {
            // The app left the foreground: lock parental controls again.
            app.lockSession()
        }
    }
}
