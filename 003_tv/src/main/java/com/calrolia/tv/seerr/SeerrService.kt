package com.calrolia.tv.seerr

/**
 * A detected Seerr service: where it answered, what it is, and the bare
 * version string if it was reported.
 *
 * Callers render via [label], which appends the version only when present.
 */
data class SeerrService(
    /** Base URL the service answered on. */
    val baseUrl: String,
    val product: SeerrProduct,
    /** Bare version string ("3.2.0"); blank when unknown. */
    val version: String,
    /** Product display name ("Jellyseerr"/"Overseerr"). */
    val name: String,
) {
    /** "Jellyseerr 3.2.0", or just "Jellyseerr" when no version was reported. */
    val label: String get() = if (version.isBlank()) name else "$name $version"
}
