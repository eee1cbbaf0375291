/*
 * Serializable redeem request holding a code, a nullable device label and a platform string.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class RedeemBody(val code: String, val deviceLabel: String?, val platform: String)
