/*
 * Contract for splitting a character sequence into an iterator of pieces, using settings carried
 * by an RtspMessage.
 */
package app.common;

import app.rtsp.RtspMessage;
import java.util.Iterator;

public interface Splitter {
    Iterator splitIterator(RtspMessage rtspMessage, CharSequence charSequence);
}
