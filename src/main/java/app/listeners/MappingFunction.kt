package app.listeners

import app.guide.Programme
import app.ui.ImportState
import com.valvitix.direct.R
import yads.za1
import yads.zn1
import yads.zr1
import yads.zt1

/**
 * The argument type must match the kind (Programme, ImportState, Byte, String or Throwable), or a
 * ClassCastException is thrown. Unit kinds ignore their argument.
 */
class MappingFunction(val kind: Int) : (Any?) -> Any? {

    override fun invoke(args: Any?): Any? {
        return when (kind) {
            0 -> za1.b(args)
            1 -> za1.c(args)
            2 -> za1.d(args)
            3 -> za1.e(args)
            4 -> za1.f(args)
            5 -> zn1.a(args)
            6 -> zr1.a(args)
            7 -> zr1.b(args)
            8 -> zr1.c(args)
            9 -> zt1.a(args as String)
            // copy keeps every other field and replaces only messageRes.
            10 -> (args as ImportState).copy(messageRes = R.string.loading_movies)
            11 -> (args as ImportState).copy(messageRes = R.string.loading_series)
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
