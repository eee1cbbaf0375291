/*
 * Serializable config in which token is required, while userId defaults to null and may be
 * omitted.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class ScopedJellyfinConfig(
    val userId: String? = null,
    val token: String,
)
