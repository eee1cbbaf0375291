/*
 * Serializable record of a paired home server; decoding requires only homeServerId and lanBaseUrl,
 * since the others default to null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairedHomeServer(
    val homeServerId: String,
    val lanBaseUrl: String,
    val funnelHostname: String? = null,
    val jellyfinServerId: String? = null,
    val serverKind: String? = null,
)
