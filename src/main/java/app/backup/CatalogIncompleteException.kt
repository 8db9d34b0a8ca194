package app.backup

/**
 * A refresh brought fewer kinds of channels than the saved list held, so the previous catalogue is
 * kept instead of the new one; the import shows catalog_incomplete_preserved.
 */
class CatalogIncompleteException : Exception()
