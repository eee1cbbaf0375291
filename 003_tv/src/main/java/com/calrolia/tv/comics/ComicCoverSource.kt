package com.calrolia.tv.comics

/**
 * Resolves a [ComicRef] to its cover. Returning null means no cover
 * is available.
 */
interface ComicCoverSource {
    /**
     * Suspends, so it must be called from a coroutine or another suspend function.
     */
    suspend fun load(ref: ComicRef): ComicCover?
}
