/*
 * File-private serializable body holding package name, product ID and purchase token, all
 * required.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
private data class PlayVerifyBody(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
)
