package com.calrolia.tv.library.admin

/**
 * The versions of the server, the Hub and the companion known locally; null where a version is not known.
 */
data class LocalVersions(val server: String? = null, val hub: String? = null, val companion: String? = null)
