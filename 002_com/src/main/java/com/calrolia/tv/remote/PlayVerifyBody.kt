/*
 * Serializable body visible only within the module; packageName, productId and purchaseToken have
 * no defaults, so all three are required.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class PlayVerifyBody(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
)
