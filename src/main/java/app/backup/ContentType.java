/*
 * Three content kinds, each holding the string passed at construction in apiValue.
 */
package app.backup;

public enum ContentType {
    TV("live"),
    MOVIES("movie"),
    SERIES("episode");

    public final String apiValue;

    private ContentType(String apiValue) {
        this.apiValue = apiValue;
    }
}
