package com.calrolia.tv.setup

/**
 * A server admin's user id and access token.
 */
data class ServerAdminCredential(
    val userId: String,
    val accessToken: String,
)
