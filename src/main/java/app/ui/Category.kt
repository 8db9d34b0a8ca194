/*
 * Holds a category key, which may be null, and its selected flag.
 */
package app.ui

data class Category(val key: String?, val selected: Boolean)
