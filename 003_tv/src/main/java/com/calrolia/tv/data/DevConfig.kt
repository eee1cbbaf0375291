package com.calrolia.tv.data

/**
 * Compile-time client configuration for Calrolia.
 */
object DevConfig {
    // The client name reported to the server.
    const val CLIENT_NAME = "Calrolia"

    // Shown when no build version is stamped.
    const val DEV_VERSION = "dev"

    /**
     * The client version: the trimmed build version, or "dev" when it is blank or missing.
     */
    fun clientVersion(buildVersion: String?): String = buildVersion?.trim()?.takeIf { it.isNotEmpty() } ?: DEV_VERSION
}
