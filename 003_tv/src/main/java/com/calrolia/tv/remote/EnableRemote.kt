/*
 * Serializable settings bundle holding ingress mode, provisioning, funnel config, and an optional
 * scoped config that defaults to null when absent.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class EnableRemote(
    val ingressMode: String,
    val provisioning: String,
    val funnel: FunnelConfig,
    val scopedJellyfin: ScopedJellyfinConfig? = null
)
