package core

import android.os.SystemClock

/**
 * Network state of the player screen and its automatic-resume counters. Callers read and change
 * the fields under this object's lock.
 */
class NetworkRecovery {
    /** Elapsed-realtime at which the network last came back; null when offline or consumed. */
    var onlineSince: Long? = null
    /** Whether a validated network is up; null until the first report. */
    var validated: Boolean? = null
    /** Automatic resumes made since the counters were last reset. */
    var autoResumes = 0
    /** Elapsed-realtime of the last automatic resume. */
    var lastAutoResumeAt: Long? = null

    /**
     * Records the online state. True only when the network comes back after being reported
     * offline, which is when a resume is worth trying; the first report only sets the state.
     */
    @Synchronized
    fun setOnline(online: Boolean): Boolean {
        val before = validated
        validated = online
        if (!online) {
            onlineSince = null
            return false
        }
        if (before == false) {
            onlineSince = SystemClock.elapsedRealtime()
            return true
        }
        return false
    }
}
