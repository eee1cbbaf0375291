/*
 * Serializable record of a home server id; the other three fields default to null when absent.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class HomeServerRef(
    val homeServerId: String,
    val jellyfinServerId: String? = null,
    val created: Boolean? = null,
    val serverKind: String? = null,
)
