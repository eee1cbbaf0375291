package com.calrolia.tv.source

/** The provisioned remote server user, the [credential] that authenticates it, and whether the user was newly
 *  [created] on this call. */
data class RemoteUserResult(
    val userId: String,
    val userName: String,
    val credential: String,
    val created: Boolean,
)
