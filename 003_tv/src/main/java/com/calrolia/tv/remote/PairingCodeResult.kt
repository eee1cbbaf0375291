package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * A pairing code result.
 *
 * [code] is the short pairing code (`PAIR-XXXXXX`). [qrPayload] is the QR
 * payload, when returned.
 */
@Serializable
data class PairingCodeResult(
    val code: String,
    val qrPayload: String? = null,
    val expiresAt: String? = null,
    val pairingCodeId: String? = null,
)
