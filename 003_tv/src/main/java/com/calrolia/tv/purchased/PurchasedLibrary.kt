package com.calrolia.tv.purchased

/**
 * One purchased wall together with the date its list was harvested, if known.
 */
data class PurchasedLibrary(
    val wall: PurchasedWalls.PurchasedWall,
    val harvestedOn: String?,
)
