package app.extras

/**
 * Bundle of extras kept in a map; equality, hash code and text form all follow
 * that map.
 */
abstract class CreationExtras {

    val extras = LinkedHashMap<Any?, Any?>()

    final override fun equals(other: Any?): Boolean {
        // Any subclass with equal entries compares equal, since only the maps are compared.
        return other is CreationExtras && extras == other.extras
    }

    final override fun hashCode(): Int {
        return extras.hashCode()
    }

    final override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }
}
