package com.calrolia.tv.source

/**
 * Builds the platform-neutral [MediaSourceBundle] for a chosen backend.
 */
interface MediaSourceFactory {
    /** Build the bundle for [kind]. */
    fun create(kind: BackendKind): MediaSourceBundle
}
