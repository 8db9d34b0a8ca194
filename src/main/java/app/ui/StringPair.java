/*
 * Mutable holder for a key string and a value string, both null until set.
 */
package app.ui;

public final class StringPair {
    public String key;
    public String value;
}
