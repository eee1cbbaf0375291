package com.calrolia.tv.purchased

/**
 * A title as the ledger stores it: its source, its store id, and an optional watch URL.
 */
data class PurchasedTitle(
    val source: PurchasedWalls.PurchasedSource,
    val storeId: String,
    val watchUrl: String?,
)
