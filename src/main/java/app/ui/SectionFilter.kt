/*
 * Bundles a query, an optional category and an offset into one value with structural equality.
 */
package app.ui

data class SectionFilter(val query: String, val category: String?, val offset: Long)
