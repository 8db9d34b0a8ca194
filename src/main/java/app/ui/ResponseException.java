/*
 * IOException subtype with no message or state, distinguished only by its type.
 */
package app.ui;

import java.io.IOException;

public final class ResponseException extends IOException {}
