/*
 * An immutable description of a selectable location, with defaults for the file, ownership and
 * server count.
 */
package app.ui

import java.io.File

internal data class Location(
    val key: String,
    val name: String,
    val country: String,
    val file: File? = null,
    val owned: Boolean = true,
    val servers: Int = 1
) {
    /**
     * The text always ends with trial=null, which is not a property of this class.
     */
    override fun toString(): String =
        "Location(key=$key, name=$name, country=$country, file=$file, owned=$owned, servers=$servers, trial=null)"
}
