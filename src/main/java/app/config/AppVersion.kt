/*
 * Gives versions a total order: major, minor and patch are compared in turn and the first nonzero
 * result decides, with the internal number consulted only when all three tie.
 */
package app.config

data class AppVersion(
    val major: Int, val minor: Int, val patch: Int, val internal: Int?
) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int {
        val left = internal
        val right = other.internal
        // A version without an internal number sorts after one that has it.
        return listOf(major to other.major, minor to other.minor, patch to other.patch)
            .firstNotNullOfOrNull { (a, b) -> a.compareTo(b).takeIf { it != 0 } }
            ?: when {
                left == null && right == null -> 0
                // Example: 1.2.3 with no internal number sorts after 1.2.3 with internal 5.
                left == null -> 1
                right == null -> -1
                else -> left.compareTo(right)
            }
    }

    override fun toString(): String =
        "Version(major=$major, minor=$minor, patch=$patch, internal=$internal)"
}
