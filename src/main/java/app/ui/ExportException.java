/*
 * A separate IOException subtype with no extra state, which lets callers catch this case apart
 * from other I/O errors.
 */
package app.ui;

import java.io.IOException;

public final class ExportException extends IOException {
}
