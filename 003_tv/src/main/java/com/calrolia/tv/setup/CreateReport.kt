package com.calrolia.tv.setup

/**
 * What a create run achieved, row by row: the rows that were created and the rows that failed.
 * [allLanded] is true only when no row failed.
 */
data class CreateReport(val created: List<PlannedLibraryRow>, val failed: List<CreateFailure>) {
    /**
     * A run with nothing created and nothing failed also counts as landed.
     */
    val allLanded: Boolean get() = failed.isEmpty()
}
