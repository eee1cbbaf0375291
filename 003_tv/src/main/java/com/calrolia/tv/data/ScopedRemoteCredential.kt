package com.calrolia.tv.data

/** A scoped sign-in credential: a user id and its password. */
data class ScopedRemoteCredential(
    val userId: String,
    val password: String,
)
