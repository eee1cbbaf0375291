package com.calrolia.tv.migrate

/**
 * One server offered for import, with the addresses it can be reached at.
 * [primaryAddress] is the first of [addresses], or null when there are none.
 */
data class ImportServerOption(
    val id: String,
    val name: String,
    val addresses: List<String>,
) {
    /**
     * Recomputed on every read, so the order of addresses decides which one is primary.
     */
    val primaryAddress: String? get() = addresses.firstOrNull()
}
