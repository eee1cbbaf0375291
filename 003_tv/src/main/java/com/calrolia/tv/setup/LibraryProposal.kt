package com.calrolia.tv.setup

/** The proposed libraries together with the refusals. */
data class LibraryProposal(
    val libraries: List<PlannedLibraryRow>,
    val refusals: List<PlanRefusalRow>,
)
