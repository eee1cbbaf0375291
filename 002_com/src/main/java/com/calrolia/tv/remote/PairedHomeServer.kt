/*
 * Serializable pairing record with a server id, a LAN base URL and a funnel hostname that defaults
 * to null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairedHomeServer(
    val homeServerId: String,
    val lanBaseUrl: String,
    val funnelHostname: String? = null,
)
