/*
 * An IllegalArgumentException that also lists the names of missing fields.
 */
package app.model

class MissingFieldsException(
    val missingFields: List<String>,
    message: String?,
    cause: MissingFieldsException?,
): IllegalArgumentException(message, cause)
