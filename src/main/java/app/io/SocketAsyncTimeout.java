/*
 * Async timeout tied to one socket. When it fires, timedOut closes the socket and logs a warning
 * instead of throwing if the close fails. newTimeoutException builds the SocketTimeoutException
 * reported for a timed-out operation, with an optional cause.
 */
package app.io;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * Timeout that closes its socket when it fires.
 */
public final class SocketAsyncTimeout extends AsyncTimeout {
  public final Socket socket;

  public SocketAsyncTimeout(Socket socket) {
    this.socket = socket;
  }

  @Override public final void timedOut() {
    Socket socket = this.socket;
    try {
      socket.close();
    } catch (Exception e) {
      // Close failures are logged rather than thrown, so the code that fired the timeout is not
      // interrupted.
      IoLogger.logger.log(Level.WARNING,
          "Failed to close timed out socket " + socket, e);
    } catch (AssertionError e) {
      // Only assertion errors accepted by this check are logged; others propagate.
      if (g.a_2.y(e)) {
        IoLogger.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
      } else {
        throw e;
      }
    }
  }

  public final IOException newTimeoutException(IOException cause) {
    SocketTimeoutException ioe = new SocketTimeoutException("timeout");
    // With a null cause the exception is returned with no cause set.
    if (cause != null) {
      ioe.initCause(cause);
    }
    return ioe;
  }
}
