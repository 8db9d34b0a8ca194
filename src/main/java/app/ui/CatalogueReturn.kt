package app.ui

/** Where to return to in the catalogue: the view state, the anchor item and the list position and top offset. */
data class CatalogueReturn(val view: CatalogUiState, val anchorId: Long?, val position: Int, val top: Int)
