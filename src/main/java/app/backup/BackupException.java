/*
 * Checked I/O exception for backup code; neither constructor stores anything.
 */
package app.backup;

import java.io.IOException;

public final class BackupException extends IOException {
    public BackupException() {
    }

    public BackupException(int code) {
    }
}
