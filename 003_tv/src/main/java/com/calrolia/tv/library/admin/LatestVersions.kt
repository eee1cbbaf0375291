package com.calrolia.tv.library.admin

/**
 * The latest released version for each component, pulled from the public
 * release manifest.
 *
 * Every field is a nullable String, null when the manifest lacks the entry.
 */
data class LatestVersions(
    /** Latest released server version, or null. */
    val serverVersion: String? = null,
    /** Published server image, or null. */
    val serverImage: String? = null,
    /** Latest released hub version, or null. */
    val hubVersion: String? = null,
    /** Hub installer entry from the manifest, or null. */
    val hubMsi: String? = null,
    /** Latest released companion version, or null. */
    val companionVersion: String? = null,
    /** Published companion image, or null. */
    val companionImage: String? = null,
)
