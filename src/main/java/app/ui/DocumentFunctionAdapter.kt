/*
 * Lets LibraryViewModel.verifyParental be called as a function. It passes kind, id and locked
 * unchanged.
 */
package app.ui

class DocumentFunctionAdapter(private val receiver: LibraryViewModel) {
    suspend operator fun invoke(kind: String, id: String, locked: Boolean): Any? {
        return receiver.verifyParental(kind, id, locked)
    }
}
