/*
 * Carries one update offer: version code, file size, name, download URL and SHA-256 text. Equality
 * still comes from the data class over all five fields, so equal offers get equal hashes.
 */
package app.ui

data class DirectUpdateOffer(
    val code: Int,
    val size: Long,
    val name: String,
    val url: String,
    val sha256: String
) {
    // Hash and text follow the order code, name, url, sha256, size.
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + url.hashCode()
        result = result * 31 + sha256.hashCode()
        return result * 31 + size.hashCode()
    }

    override fun toString(): String =
        "DirectUpdateOffer(code=$code, name=$name, url=$url, sha256=$sha256, size=$size)"
}
