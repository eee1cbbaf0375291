package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Snapshot of the viewer's entitlement: whether the viewer is entitled, plus
 * optional product, source and start information.
 */
@Serializable
data class Entitlement(
    val entitled: Boolean,
    val product: String? = null,
    val source: String? = null,
    val since: String? = null,
)
