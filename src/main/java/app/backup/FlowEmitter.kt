package app.backup

/**
 * Hands one value to the sink it is invoked with: the producer Codec.encode and writeParts take
 * when a single record is written.
 */
class FlowEmitter<T>(private val value: T) : ((T) -> Any?) -> Unit {
    override fun invoke(sink: (T) -> Any?) {
        sink(value)
    }
}
