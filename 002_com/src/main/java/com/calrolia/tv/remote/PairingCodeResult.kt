/*
 * Serializable pairing result, where qrPayload and expiresAt may be absent and default to null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeResult(
    val code: String,
    val qrPayload: String? = null,
    val expiresAt: String? = null,
)
