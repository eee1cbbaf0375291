package com.calrolia.tv.data

/**
 * Value holder; equality and hashing compare all six fields, including both sets.
 */
data class ScopedRemoteUser(
    val userId: String,
    val userName: String,
    val credential: String,
    val created: Boolean,
    /** Library ids this user is restricted to. */
    val enabledLibraryIds: Set<String>,
    /** Selected libraries that could not be scoped. */
    val unmappedLibraryIds: Set<String>,
)
