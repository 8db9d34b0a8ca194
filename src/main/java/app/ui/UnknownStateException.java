/*
 * IOException subtype with no members of its own, letting callers catch it apart from other IO
 * failures.
 */
package app.ui;

import java.io.IOException;

public final class UnknownStateException extends IOException {
}
