package app.listeners

import app.guide.Programme
import app.ui.ImportState
import com.valvitix.direct.R

/**
 * The argument type must match the kind (Programme, ImportState, Byte or Throwable), or a
 * ClassCastException is thrown. Unit kinds ignore their argument.
 */
class MappingFunction(val kind: Int) : (Any?) -> Any? {

    override fun invoke(args: Any?): Any? {
        return when (kind) {
            // copy keeps every other field and replaces only message.
            10 -> (args as ImportState).copy(message = R.string.loading_movies)
            11 -> (args as ImportState).copy(message = R.string.loading_series)
            // Lower-case two-digit hex of a byte.
            12 -> String.format("%02x", (args as Byte).toInt() and 0xff)
            13 -> (args as Programme).title
            14 -> (args as Programme).start
            15 -> (args as Programme).title
            16 -> (args as Programme).start
            17 -> (args as Programme).title
            18 -> (args as Programme).start
            19 -> (args as Programme).title
            20 -> (args as Programme).start
            21 -> Unit
            22 -> Unit
            23 -> Unit
            24 -> (args as Programme).title
            25 -> (args as Programme).start
            26 -> (args as Programme).title
            27 -> (args as Programme).start
            28 -> Unit
            else -> (args as Throwable).cause
        }
    }
}
