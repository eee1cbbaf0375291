/*
 * Kotlinx-serializable record of account id, session token, expiry text and entitlement flag.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResult(
    val accountId: String,
    val sessionToken: String,
    val expiresAt: String,
    val entitled: Boolean,
)
