package app.timeline

/**
 * Ranks programme indices for GuideTimelineView's sweep, the first being the one shown. Kind 0
 * reads the (start, end) ranges and puts the programme that ends first on top, so a programme
 * nested in a longer one splits it, and of A 0..60 and B 30..90 A stays until it ends (the two
 * cases GuideTimelineView describes). Kind 1 asks the wrapped comparator and breaks its ties by
 * index, lowest first, so no two overlapping programmes count as equal in the TreeSet.
 */
@Suppress("UNCHECKED_CAST")
class ProgrammeOrderComparator(private val kind: Int, private val source: Any) : Comparator<Int> {
    override fun compare(first: Int, second: Int): Int = when (kind) {
        0 -> {
            val ranges = source as List<Pair<Long, Long>>
            ranges[first].second.compareTo(ranges[second].second)
        }
        else -> (source as Comparator<Int>).compare(first, second).takeIf { it != 0 } ?: first.compareTo(second)
    }
}
