/*
 * Lazily splits a character sequence into trimmed strings, one per hasNext call. The separator is
 * a single character (type 0) or the ApiEndpoint's baseUrl string (any other type). offset holds
 * where the next search starts, or -1 once the input is used up, and limit counts the pieces left
 * before the last one takes the rest. next relies on hasNext to compute the piece into nextValue.
 * The trimmer comes from the message payload and strips matching characters from both ends of each
 * piece.
 */
package app.common;

import app.enums.ModeMapper;
import app.rtsp.RtspMessage;
import app.split.CharSplitStrategy;
import app.sync.ApiEndpoint;
import app.util3.DrawableUtil;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SplittingIterator implements Iterator {
    public final int type;
    public int state;
    public String nextValue;
    public int offset;
    public int limit;
    public final CharSequence input;
    public final CharMatcher trimmer;
    public final Splitter splitter;

    public SplittingIterator(Splitter splitter, RtspMessage rtspMessage, CharSequence charSequence, int type) {
        this.type = type;
        this.splitter = splitter;
        // next resets to this same state after handing out a piece, so each later hasNext starts
        // as the first one did.
        this.state = 2;
        this.offset = 0;
        this.trimmer = (CharMatcher) rtspMessage.payload;
        this.limit = rtspMessage.index;
        this.input = charSequence;
    }

    @Override
    public final boolean hasNext() {
        DrawableUtil.checkState(this.state != 4);
        // A mapped result of 0 returns true at once and 2 returns false at once; any other result
        // computes a new piece below.
        int map = ModeMapper.map(this.state);
        if (map == 0) {
            return true;
        }
        if (map == 2) {
            return false;
        }
        // State 4 marks a computation in progress; the check at the top is made against this
        // value.
        this.state = 4;
        int start = this.offset;
        String value;
        while (true) {
            int end = this.offset;
            // offset -1 means the previous piece already reached the input's end, so state 3 ends
            // iteration with no value.
            if (end == -1) {
                this.state = 3;
                value = null;
                break;
            }
            // Find where the next separator begins, or -1 if there is none
            search:
            switch (this.type) {
                case 0: {
                    CharIsMatcher charMatcher = (CharIsMatcher) ((CharSplitStrategy) this.splitter).matcher;
                    CharSequence charSequence = this.input;
                    int length = charSequence.length();
                    // The search may start at length itself, for input ending in a separator, and
                    // then finds nothing.
                    DrawableUtil.checkPositionIndex(end, length);
                    for (; end < length; end++) {
                        if (charMatcher.matches(charSequence.charAt(end))) {
                            break search;
                        }
                    }
                    end = -1;
                    break;
                }
                default: {
                    ApiEndpoint apiEndpoint = (ApiEndpoint) this.splitter;
                    int length2 = apiEndpoint.baseUrl.length();
                    CharSequence charSequence = this.input;
                    int length3 = charSequence.length() - length2;
                    scan:
                    while (end <= length3) {
                        for (int i = 0; i < length2; i++) {
                            if (charSequence.charAt(i + end) != apiEndpoint.baseUrl.charAt(i)) {
                                end++;
                                continue scan;
                            }
                        }
                        break search;
                    }
                    end = -1;
                    break;
                }
            }
            CharSequence charSequence = this.input;
            // No separator left: this piece runs to the end, and offset -1 marks the input as
            // consumed.
            if (end == -1) {
                end = charSequence.length();
                this.offset = -1;
            } else {
                int next;
                switch (this.type) {
                    case 0:
                        // Skip the one separator character.
                        next = end + 1;
                        break;
                    default:
                        // Skip the whole separator string; an empty one leaves offset at end,
                        // which the step below handles.
                        next = ((ApiEndpoint) this.splitter).baseUrl.length() + end;
                        break;
                }
                this.offset = next;
            }
            int offset = this.offset;
            // An empty separator match at the start: step past it and search again
            if (offset == start) {
                offset++;
                this.offset = offset;
                // Stepping past the end means no more pieces; e.g. an empty separator on "ab"
                // yields "a" and "b", and the third call steps offset to 3 here and finishes.
                if (offset > charSequence.length()) {
                    this.offset = -1;
                }
                continue;
            }
            CharMatcher trimmer;
            while (true) {
                trimmer = this.trimmer;
                // Trim matching characters from the front, then from the back on the next line;
                // the two never cross, so an all-trimmed piece becomes empty.
                if (start >= end || !trimmer.matches(charSequence.charAt(start))) {
                    break;
                }
                start++;
            }
            for (; end > start && trimmer.matches(charSequence.charAt(end - 1)); end--) {}
            // Each piece lowers limit by one; e.g. limit 2 on "a,b,c" with ',' gives "a" and then
            // "b,c". A limit of zero or less never reaches 1, so it never merges the rest.
            int limit = this.limit;
            // The last allowed piece takes the rest of the input
            if (limit == 1) {
                // The remainder from start to the input's end is trimmed again only at its back,
                // since its front was trimmed above.
                end = charSequence.length();
                this.offset = -1;
                for (; end > start && trimmer.matches(charSequence.charAt(end - 1)); end--) {}
            } else {
                this.limit = limit - 1;
            }
            value = charSequence.subSequence(start, end).toString();
            break;
        }
        this.nextValue = value;
        // State 3 is set only when the input was already consumed; any cut piece sets state 1 and
        // returns true.
        if (this.state != 3) {
            this.state = 1;
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = 2;
            String str = this.nextValue;
            // Cleared so the iterator keeps no reference to a piece already handed out.
            this.nextValue = null;
            return str;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
