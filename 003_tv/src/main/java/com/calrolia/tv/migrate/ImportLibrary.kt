package com.calrolia.tv.migrate

/**
 * One library as the source server reports it.
 *
 * @property kind the source's collection type.
 */
public data class ImportLibrary(
    val id: String,
    val name: String,
    val kind: String,
    val itemCount: Int,
    /** Whether the library is selected. */
    val included: Boolean,
    /** A plain-language note; empty by default. */
    val note: String = "",
)
