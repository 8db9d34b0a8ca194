/*
 * Character matcher that rejects every character; its string form is the description it was built
 * with, and NONE is a shared instance.
 */
package app.common;

public final class NoneMatcher extends CharMatcher {
    public static final NoneMatcher NONE = new NoneMatcher("CharMatcher.none()");
    public final String description;

    public NoneMatcher(String str) {
        this.description = str;
    }

    @Override
    public final boolean matches(char c) {
        return false;
    }

    @Override
    public final String toString() {
        return this.description;
    }
}
