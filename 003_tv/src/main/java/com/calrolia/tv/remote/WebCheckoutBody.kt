/*
 * Private serializable holder for a single product string, encodable with kotlinx.serialization.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
private data class WebCheckoutBody(val product: String)
