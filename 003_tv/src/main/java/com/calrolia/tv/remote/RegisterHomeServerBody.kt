/*
 * Serializable request body with a name, LAN base URL and optional server identifiers.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Both optional fields default to null when omitted by the caller or the input.
 */
@Serializable
internal data class RegisterHomeServerBody(
    val name: String,
    val lanBaseUrl: String,
    val jellyfinServerId: String? = null,
    val serverKind: String? = null,
)
