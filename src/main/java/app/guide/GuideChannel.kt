/*
 * Derives lookup keys from a channel's display name: NFKC-normalised, trimmed, single-spaced and
 * lower-cased, plus a copy without trailing quality tags.
 */
package app.guide

import java.text.Normalizer
import java.util.Locale

data class GuideChannel(
    val epgId: String,
    val name: String,
) {
    fun searchTerms(): List<String> {
        val normalized = Normalizer.normalize(name, Normalizer.Form.NFKC)
            .trim()
            .replace(whitespacePattern, " ")
            .lowercase(Locale.ROOT)
        val withoutQualitySuffix = normalized
            .replace(qualitySuffixPattern, "")
            .trim()
        // Empty and duplicate keys drop out. For example, "Sport 4K" gives "sport 4k" and "sport",
        // while "News" gives only "news".
        return listOf(normalized, withoutQualitySuffix).filter(String::isNotEmpty).toSet().toList()
    }

    companion object {
        val whitespacePattern = Regex("\\s+")
        val qualitySuffixPattern = Regex("""(?:\s+(?:hd|fhd|uhd|hevc|4k|sd))+$""")
    }
}
