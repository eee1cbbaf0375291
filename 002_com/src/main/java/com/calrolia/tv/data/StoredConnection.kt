package com.calrolia.tv.data

/** Persisted connection: server URL, access token and user id. */
data class StoredConnection(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
)
