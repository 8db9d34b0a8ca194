package app.ui

import kotlinx.coroutines.delay

// Suspends for the given number of milliseconds.
val waitMillis: suspend (Long) -> Unit = { millis -> delay(millis) }
