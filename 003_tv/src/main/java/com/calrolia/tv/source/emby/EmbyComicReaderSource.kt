package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.CachedComicReading
import com.calrolia.tv.comics.ComicArchives
import com.calrolia.tv.comics.ComicFile
import com.calrolia.tv.comics.ComicInfoXml
import com.calrolia.tv.comics.ComicOpen
import com.calrolia.tv.comics.ComicPageCache
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.comicHttpClient
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicReaderSource
import com.calrolia.tv.data.ioDispatcher

import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * Opens an Emby item's `File` endpoint as a comic reading: the archive is read over HTTP
 * range requests, and the opened book is served through the shared page cache.
 *
 * Anything that cannot be opened becomes a [ComicOpenOutcome.Refused] with a readable reason.
 */
class EmbyComicReaderSource(
    private val sessions: EmbyMediaSessionProvider,
    private val cache: ComicPageCache,
    private val http: OkHttpClient = comicHttpClient(),
    private val pageCap: Int = ComicArchives.heapAwarePageCap(),
) : ComicReaderSource {

    /**
     * Archive opening reads over HTTP and blocks, so the whole open runs on the I/O dispatcher.
     */
    override suspend fun open(ref: ComicRef): ComicOpenOutcome = withContext(ioDispatcher) {
        val kind = ComicFile.kindOf(ref.fileHint)
        // Hints with no known kind, or a kind without a reader, are refused before any server
        // call.
        if (kind == null || !ComicFile.isReadable(kind)) {
            return@withContext ComicOpenOutcome.Refused(NOT_A_COMIC)
        }

        // A null source means no session or no token, reported as an unreachable server.
        val source = rangeSource(sessions, http, ref, deviceId = "calrolia-emby-comic-reader")
            ?: return@withContext ComicOpenOutcome.Refused(NO_SERVER)

        when (val opened = ComicArchives.open(ref, source, pageCap)) {
            is ComicOpen.Opened -> {
                // Keep only this book's pages in the cache.
                cache.retainOnly(ref.signature)
                // A missing or malformed ComicInfo only costs the title; the book still opens with
                // a null title.
                val info = runCatching { ComicInfoXml.titleOf(opened.book.comicInfo()) }.getOrNull()
                ComicOpenOutcome.Ready(
                    CachedComicReading(ref.signature, opened.book, cache, title = info),
                )
            }
            is ComicOpen.Unreadable -> ComicOpenOutcome.Refused("This comic could not be read - ${opened.reason}.")
            is ComicOpen.NoReader -> ComicOpenOutcome.Refused("This screen has no reader for ${opened.kind} files yet.")
            // Same message as the early hint check, so both ways of rejecting a non-comic read
            // alike.
            ComicOpen.NotAComic -> ComicOpenOutcome.Refused(NOT_A_COMIC)
        }
    }

    private companion object {
        const val NOT_A_COMIC = "Calrolia reads CBZ, CBR and scanned PDF comics."
        const val NO_SERVER = "Calrolia could not reach your server."
    }
}
