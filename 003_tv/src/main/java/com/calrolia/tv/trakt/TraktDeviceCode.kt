/*
 * Bundles the values of one device-code pairing as plain fields: two codes, a verification
 * address, a polling interval and an expiry time.
 */
package com.calrolia.tv.trakt

data class TraktDeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val intervalMs: Long,
    val expiresAtMs: Long,
)
