package com.calrolia.tv.library.admin

/**
 * The state of the server's discovery door: whether it is configured, whether it bound,
 * the port it answers on and the last error, if any.
 */
data class DiscoveryReadout(
    val configured: Boolean,
    val bound: Boolean,
    val port: Int? = null,
    val lastError: String? = null,
)
