package com.calrolia.tv.purchased

/**
 * The harvested ledger.
 */
data class PurchasedSnapshot(
    /** Source id -> the date recorded for that source. */
    val dates: Map<String, String>,
    /** Wall id -> how many titles were captured under it. */
    val counts: Map<String, Int>,
) {

    /**
     * A wall missing from counts reads as zero, matching how isEmpty treats it.
     */
    fun count(wallId: String): Int = counts[wallId] ?: 0

    /**
     * Null when no date was recorded for that source.
     */
    fun dateOf(source: PurchasedWalls.PurchasedSource): String? = dates[source.id]

    /** True when no wall has a positive count. */
    val isEmpty: Boolean get() = counts.values.none { it > 0 }

    companion object {
        fun empty(): PurchasedSnapshot = PurchasedSnapshot(emptyMap(), emptyMap())
    }
}
