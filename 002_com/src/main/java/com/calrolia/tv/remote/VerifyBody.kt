/*
 * Serializable internal payload pairing an email and code with a device label and platform, all
 * required.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyBody(
    val email: String,
    val code: String,
    val deviceLabel: String,
    val platform: String,
)
