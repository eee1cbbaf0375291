package com.calrolia.tv.data

import com.calrolia.tv.source.BackendKind

/** A linked account's server connection. */
data class StoredConnection(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    val backendKind: BackendKind = BackendKind.JELLYFIN,
)
