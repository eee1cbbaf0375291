package com.calrolia.tv.data

/**
 * A scoped remote login: the scoped user's id and its Basic password.
 */
data class ScopedRemoteCredential(val userId: String, val password: String)
