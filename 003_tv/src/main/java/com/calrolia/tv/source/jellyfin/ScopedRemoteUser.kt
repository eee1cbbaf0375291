package com.calrolia.tv.source.jellyfin

/** A scoped remote user: its id, name and credential, and the libraries it covers. */
data class ScopedRemoteUser(
    val userId: String,
    val userName: String,
    val credential: String,
    val created: Boolean,
    val enabledLibraryIds: Set<String>,
    val unmappedLibraryIds: Set<String>,
)
