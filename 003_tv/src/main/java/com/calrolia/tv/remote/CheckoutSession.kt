/*
 * Wraps one checkout URL as a kotlinx-serializable value.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * The field serializes under the key checkoutUrl.
 */
@Serializable
data class CheckoutSession(
    val checkoutUrl: String,
)
