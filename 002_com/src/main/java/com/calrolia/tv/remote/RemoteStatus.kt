/*
 * Serializable status record; a missing funnelHostname decodes as null and nodeJoined as false.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteStatus(
    val homeServerId: String,
    val ingressMode: String,
    val funnelHostname: String? = null,
    val nodeJoined: Boolean = false
)
