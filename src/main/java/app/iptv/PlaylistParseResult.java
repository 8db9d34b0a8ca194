/*
 * Immutable valid and invalid counts with value equality and the same hash formula as ParseResult.
 * It is a separate type, so a ParseResult never equals a PlaylistParseResult.
 */
package app.iptv;

public final class PlaylistParseResult {
    public final long valid;
    public final long invalid;

    public PlaylistParseResult(long valid, long invalid) {
        this.valid = valid;
        this.invalid = invalid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlaylistParseResult)) return false;
        PlaylistParseResult that = (PlaylistParseResult) other;
        if (this.valid != that.valid) return false;
        return this.invalid == that.invalid;
    }

    @Override
    public int hashCode() {
        int h = Long.hashCode(valid);
        h = h * 31 + Long.hashCode(invalid);
        return h;
    }

    @Override
    public String toString() {
        return "PlaylistParseResult(valid=" + valid + ", invalid=" + invalid + ")";
    }
}
