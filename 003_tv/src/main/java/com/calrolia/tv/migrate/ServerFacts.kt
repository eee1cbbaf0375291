package com.calrolia.tv.migrate

/**
 * Facts about a server. [product] and [baseUrl] are required; [version] and
 * [name] are optional.
 */
data class ServerFacts(
    val product: String,
    val baseUrl: String,
    val version: String? = null,
    val name: String? = null,
)
