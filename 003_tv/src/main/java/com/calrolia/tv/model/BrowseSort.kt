package com.calrolia.tv.model

/**
 * How the Browse grid orders itself.
 */
enum class BrowseSort(
    val menuLabel: String,
    val headerLabel: String,
    /** Whether this order sorts by name. */
    val byName: Boolean,
    /** Whether the sort key can be absent. */
    val nullableKey: Boolean = false,
) {
    NameAsc("Name (A-Z)", "A-Z", byName = true),
    NameDesc("Name (Z-A)", "Z-A", byName = true),
    Recent("Recently added", "RECENT", byName = false),
    Release("Release date", "RELEASE", byName = false, nullableKey = true),
    Rating("Highest rated", "HIGHEST RATED", byName = false, nullableKey = true),
    ;

    /**
     * The match is exact and case-sensitive on the constant name. A renamed entry therefore makes
     * an old name fall back to NameAsc.
     */
    companion object {
        /** The entry named [name], falling back to [NameAsc]. */
        fun fromName(name: String?): BrowseSort =
            entries.firstOrNull { it.name == name } ?: NameAsc
    }
}
