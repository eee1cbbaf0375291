/*
 * Serializable one-field body naming a product; internal, so visible only within its module.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class WebCheckoutBody(val product: String)
