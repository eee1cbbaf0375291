/*
 * Serializable value with one checkout URL string, which is required because it has no default.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSession(val checkoutUrl: String)
