/*
 * Immutable pair of counts, valid and invalid, compared by value. Two results are equal only when
 * both counts match, and the hash mixes the two with the usual 31 multiplier.
 */
package app.iptv;

public final class ParseResult {
    public final long valid;
    public final long invalid;

    public ParseResult(long valid, long invalid) {
        this.valid = valid;
        this.invalid = invalid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParseResult)) return false;
        ParseResult that = (ParseResult) other;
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
        return "ParseResult(valid=" + valid + ", invalid=" + invalid + ")";
    }
}
