package com.calrolia.tv.comics

/**
 * Points at a comic archive.
 *
 * [version] is part of [signature], so a different version yields a different
 * cache key.
 */
data class ComicRef(
    val itemId: String,
    val fileHint: String,
    val version: String? = null,
) {
    /** Key for on-disk caches: itemId and version joined by '|'. */
    val signature: String get() = "$itemId|${version.orEmpty()}"
}
