/*
 * Serializable settings bundle; its scoped config may be omitted and then decodes as null.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class EnableRemote(
    val ingressMode: String,
    val provisioning: String,
    val funnel: FunnelConfig,
    val scopedJellyfin: ScopedJellyfinConfig? = null,
)
