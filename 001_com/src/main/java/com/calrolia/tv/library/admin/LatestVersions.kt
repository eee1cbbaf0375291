package com.calrolia.tv.library.admin

import com.calrolia.tv.update.StoreRelease

/**
 * The latest published versions of the five shipping artifacts, read from one `latest.json`:
 * the server image, hub MSI and companion image, plus a [StoreRelease] each for the TV and
 * phone apps.
 *
 * Every field may be null.
 */
data class LatestVersions(
    val serverVersion: String? = null,
    val serverImage: String? = null,
    val hubVersion: String? = null,
    val hubMsi: String? = null,
    val companionVersion: String? = null,
    val companionImage: String? = null,
    val tv: StoreRelease? = null,
    val phone: StoreRelease? = null,
)
