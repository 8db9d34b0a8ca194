package app.base

/**
 * The activity that hosts a dialog: dialogs and their listeners read its lifecycle, lifecycleScope,
 * strings and isFinishing/isDestroyed.
 */
typealias LifecycleHost = androidx.activity.ComponentActivity
