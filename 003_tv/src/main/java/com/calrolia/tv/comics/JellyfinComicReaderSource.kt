package com.calrolia.tv.comics

import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicReaderSource
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Opens a comic stored on a Jellyfin server.
 *
 * The book is read with random access over HTTP Range from the item's
 * `/Items/{id}/File` endpoint, so only the parts the reader asks for are
 * fetched.
 */
class JellyfinComicReaderSource(
    private val provider: JellyfinClientProvider,
    private val cache: ComicPageCache,
    private val http: OkHttpClient = comicHttpClient(),
    private val pageCap: Int = ComicArchives.heapAwarePageCap(),
) : ComicReaderSource {

    override suspend fun open(ref: ComicRef): ComicOpenOutcome = withContext(ioDispatcher) {
        // An unknown kind counts as unreadable, so anything not recognised from the hint is
        // refused before any session lookup or network request.
        if (ComicFile.kindOf(ref.fileHint)?.let(ComicFile::isReadable) != true) {
            return@withContext ComicOpenOutcome.Refused(NOT_A_COMIC)
        }
        // The session is read from the provider at call time, never captured on
        // construction.
        val session = runCatching { provider.session() }.getOrNull()
            ?: return@withContext ComicOpenOutcome.Refused(NO_SERVER)
        val api = session.api
        // Trailing slashes are trimmed so the path joins with exactly one slash. A missing base
        // URL or token is refused the same way as a missing session.
        val baseUrl = api.baseUrl?.trimEnd('/')
            ?: return@withContext ComicOpenOutcome.Refused(NO_SERVER)
        val token = api.accessToken
            ?: return@withContext ComicOpenOutcome.Refused(NO_SERVER)

        val source = HttpRangeSource(
            http = http,
            url = "$baseUrl/Items/${ref.itemId}/File",
            authorization = authorizationHeader(token),
        )
        // Every result other than Opened returns a refusal, so the cache below is touched only
        // once a book has actually opened.
        val book = when (val opened = ComicArchives.open(ref, source, pageCap)) {
            is ComicOpen.Opened -> opened.book
            is ComicOpen.Unreadable -> return@withContext ComicOpenOutcome.Refused(
                "This comic could not be read - ${opened.reason}.",
            )
            is ComicOpen.NoReader -> return@withContext ComicOpenOutcome.Refused(
                "This screen has no reader for ${opened.kind} files yet.",
            )
            ComicOpen.NotAComic -> return@withContext ComicOpenOutcome.Refused(NOT_A_COMIC)
        }
        // Keep only the cached pages that belong to this version of the book.
        cache.retainOnly(ref.signature)
        // A missing or unparseable title is not an error, so this fails soft.
        val title = runCatching { ComicInfoXml.titleOf(book.comicInfo()) }.getOrNull()
        ComicOpenOutcome.Ready(CachedComicReading(ref.signature, book, cache, title))
    }

    /**
     * The token travels in the MediaBrowser authorization header. It is built once per open and
     * handed to the range source.
     */
    private fun authorizationHeader(token: String): String =
        "MediaBrowser Client=\"Calrolia\", Device=\"Calrolia\", " +
            "DeviceId=\"calrolia-comic-reader\", Version=\"1\", Token=\"$token\""

    private companion object {
        const val NOT_A_COMIC = "Calrolia reads CBZ, CBR and scanned PDF comics."
        const val NO_SERVER = "Calrolia could not reach your server."
    }
}
