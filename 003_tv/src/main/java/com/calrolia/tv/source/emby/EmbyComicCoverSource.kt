package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicCover
import com.calrolia.tv.comics.ComicCoverCache
import com.calrolia.tv.comics.ComicCoverExtractor
import com.calrolia.tv.comics.ComicCoverSource
import com.calrolia.tv.comics.ComicFile
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.comicHttpClient
import com.calrolia.tv.comics.resolveComicCover
import com.calrolia.tv.data.ioDispatcher

import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * [ComicCoverSource] for Emby. The comic is read through a range source over an Emby media
 * session, while persistence and extraction route through the shared
 * [com.calrolia.tv.comics.resolveComicCover].
 *
 * Returns `null` (no cover) for a comic kind that isn't readable, for a comic remembered as
 * unreadable, or when no range source is available.
 */
class EmbyComicCoverSource(
    private val sessions: EmbyMediaSessionProvider,
    private val cache: ComicCoverCache,
    private val extractor: ComicCoverExtractor = ComicCoverExtractor(),
    private val http: OkHttpClient = comicHttpClient(),
) : ComicCoverSource {

    /**
     * All work runs on ioDispatcher; the cache checks come first so cached or known-unreadable
     * comics never open a media session.
     */
    override suspend fun load(ref: ComicRef): ComicCover? = withContext(ioDispatcher) {
        // Serve an already cached cover directly.
        cache.cached(ref.signature)?.let { return@withContext ComicCover(it, cache.crop(ref.signature)) }
        // A comic remembered as unreadable yields no cover.
        if (cache.isKnownUnreadable(ref.signature)) return@withContext null
        // Only kinds the extractor can read are fetched.
        val kind = ComicFile.kindOf(ref.fileHint)
        // A null kind means the file hint matched no known comic type.
        if (kind == null || !ComicFile.isReadable(kind)) return@withContext null
        // No range source means no cover, not an error.
        val source = rangeSource(sessions, http, ref, "calrolia-emby-comics")
            ?: return@withContext null
        // Extraction and persistence are left to the shared resolveComicCover.
        resolveComicCover(ref, source, extractor, cache)
    }
}
