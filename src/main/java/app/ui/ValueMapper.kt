/*
 * Acts as a single function whose transform is chosen by kind. Kinds read a throwable's cause or a
 * programme's start or end, add jitter to a Long, or capitalise a string's first character. Others
 * test for a stop-recovery ManagementException, SQL-escape a string or format a byte as two hex
 * digits. Each input is cast to the type its kind expects, so a mismatch throws
 * ClassCastException.
 */
package app.ui

import android.database.DatabaseUtils
import app.coroutine.ManagementException
import app.guide.Programme
import java.util.Locale
import kotlin.random.Random

/** One transform per call-site kind. */
class ValueMapper(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            p1 as Throwable
            p1.cause
        }
        1, 3, 5 -> {
            p1 as Programme
            p1.start
        }
        2, 4, 6 -> {
            p1 as Programme
            p1.end
        }
        // Jitter example: 1000 gives a value from 900 to 1099, since toLong truncates.
        7 -> {
            val r = p1 as Long
            val base = r.toDouble()
            // Random factor in [0.9, 1.1).
            val from = Random.nextDouble(0.9, 1.1)
            (base * from).toLong()
        }
        8 -> {
            var s = p1 as String
            // An empty string is returned unchanged, and only the first character is changed. When
            // uppercasing gives several characters, such as 'ß' to "SS", the rest is lowercased to
            // "Ss"; 'ŉ' keeps its full uppercase form.
            if (s.isNotEmpty()) {
                s = buildString {
                    val first = s[0].uppercase()
                    append(
                        if (first.length > 1) {
                            if (s[0] != 'ŉ') {
                                first[0] + first.substring(1).lowercase(Locale.ROOT)
                            } else {
                                first
                            }
                        } else {
                            s[0].titlecaseChar().toString()
                        }
                    )
                    append(s.substring(1))
                }
            }
            s
        }
        9 -> {
            p1 as Exception
            // Any other exception type gives false without calling toRecovery.
            p1 is ManagementException && VpnManager.toRecovery(p1, initialConnection = true).action == "stop"
        }
        // Kinds 10 and 11 only check that the input is a String and return Unit.
        10 -> {
            p1 as String
            Unit
        }
        11 -> {
            p1 as String
            Unit
        }
        12 -> {
            val s = p1 as String
            // Wraps the string in single quotes and doubles the inner ones: it's becomes 'it''s'.
            val result = DatabaseUtils.sqlEscapeString(s)
            result
        }
        // Masking with 0xFF maps a negative byte to 0–255, so -1 gives "ff"; the else branch
        // formats the same way.
        13 -> "%02x".format(0xFF and (p1 as Byte).toInt())
        else -> "%02x".format(0xFF and (p1 as Byte).toInt())
    }
}
