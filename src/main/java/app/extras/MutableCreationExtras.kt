package app.extras

/**
 * Mutable [CreationExtras].
 *
 * @param initialExtras the extras to initialize the [MutableCreationExtras] with
 */
class MutableCreationExtras(initialExtras: CreationExtras) :
    CreationExtras() {
    init {
        // Copies the entries once; later changes to initialExtras are not seen here.
        this.extras.putAll(initialExtras.extras)
    }
}
