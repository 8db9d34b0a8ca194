/*
 * Holds a case-sensitive regex that finds adult-content words as whole tokens, bounded by
 * non-alphanumerics or the text ends.
 */
package app.listpin;

import kotlin.text.Regex;

public abstract class ContentFilters {

    /** Matches a whole-word adult-content marker. */
    public static final Regex adultPattern = new Regex("(^|[^a-z0-9])(adult(?:s|os|o)?|xxx|porn(?:o|ography|ograf[i\u00ed]a)?|18\\+|\\+18)(?=$|[^a-z0-9])");
}
