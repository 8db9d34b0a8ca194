/*
 * Lists twelve phases, running from IDLE to the end states FAILED and CANCELLED.
 */
package app.ui;

public enum BackupPhase {
    IDLE,
    PASSWORD,
    RECOVERING,
    EXPORTING,
    VALIDATING,
    READY,
    APPLYING,
    EXPORTED,
    RESTORED,
    PENDING_GUIDE,
    FAILED,
    CANCELLED
}
