package com.calrolia.tv.setup

/**
 * The QuickConnect values: the short code to show plus its secret.
 */
internal data class QuickConnectHandshake(
    val code: String,
    val secret: String,
)
