package com.calrolia.tv.comics

/**
 * Resolves a comic to its local cover, or null.
 *
 * Composes a source (how bytes are fetched), an extractor (which renders them),
 * and the cache.
 */
suspend fun resolveComicCover(
    ref: ComicRef,
    source: ByteRangeSource,
    extractor: ComicCoverExtractor,
    cache: ComicCoverCache,
): ComicCover? {
    val signature = ref.signature
    return when (val result = extractor.extract(ref, source)) {
        is CoverResult.Extracted -> {
            // If the cover bytes cannot be stored, the whole resolution yields null and no crop is
            // stored.
            val file = cache.store(signature, result.jpeg) ?: return null
            // The crop is stored even when null; the cover file is kept either way.
            cache.storeCrop(signature, result.crop)
            ComicCover(file, result.crop)
        }
        is CoverResult.NoCover -> {
            // Only NoCover marks the signature unreadable; NoReader and NotAComic leave the cache
            // untouched.
            cache.markUnreadable(signature)
            null
        }
        is CoverResult.NoReader, CoverResult.NotAComic -> null
    }
}
