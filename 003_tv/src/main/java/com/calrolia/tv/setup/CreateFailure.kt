package com.calrolia.tv.setup

/** One library that could not be created and why. */
data class CreateFailure(val row: PlannedLibraryRow, val why: String)
