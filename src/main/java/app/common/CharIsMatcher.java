/*
 * Matches exactly one character and prints itself as CharMatcher.is('...') with the character
 * written as a backslash escape of four uppercase hex digits.
 */
package app.common;

public final class CharIsMatcher extends CharMatcher {
    public final char expected;

    public CharIsMatcher(char c) {
        this.expected = c;
    }

    @Override
    public final boolean matches(char c) {
        return c == this.expected;
    }

    @Override
    public final String toString() {
        char expected = this.expected;
        StringBuilder sb = new StringBuilder("CharMatcher.is('");
        char[] dest = new char[6];
        dest[0] = '\\';
        dest[1] = 'u';
        // Write the char as four hex digits, lowest nibble last
        for (int i = 0; i < 4; i++) {
            // Masking with 15 takes the low nibble, then the shift drops it; e.g. 'A' (65, hex 41)
            // fills positions 5 to 2 with 1, 4, 0, 0, giving 0041.
            dest[5 - i] = "0123456789ABCDEF".charAt(expected & 15);
            expected = (char) (expected >> 4);
        }
        return sb.append(String.copyValueOf(dest)).append("')").toString();
    }
}
