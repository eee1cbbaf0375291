package com.calrolia.tv.seerr

/**
 * Which Seerr fork answered. [UNKNOWN] is the fallback when the product
 * could not be told apart.
 */
enum class SeerrProduct(val displayName: String) {
    JELLYSEERR("Jellyseerr"),
    OVERSEERR("Overseerr"),
    /**
     * Generic name so a label still reads sensibly when the fork is unidentified.
     */
    UNKNOWN("Requests"),
}
