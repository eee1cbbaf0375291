package com.calrolia.tv.seerr

/**
 * Identity of a probed Seerr service: which product it is and its title.
 */
data class SeerrIdentity(
    val product: SeerrProduct,
    /** The service's title; null when unknown. */
    val title: String?,
)
