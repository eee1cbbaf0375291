package com.calrolia.tv.comics

import java.security.MessageDigest

/**
 * Deterministic cache key derived from ComicRef.signature: the SHA-1 of the
 * signature as lowercase hex.
 */
fun comicCacheKey(signature: String): String =
    MessageDigest.getInstance("SHA-1")
        .digest(signature.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
