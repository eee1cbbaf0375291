package com.calrolia.tv.comics

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Настоящие обложки комиксов с Jellyfin по запросу.
 *
 * Связывает три готовых части:
 *  - [JellyfinClientProvider] даёт base URL + access token,
 *  - [HttpRangeSource] читает **ровно** запрошенные байты с
 *    `GET /Items/{id}/File` (206),
 *  - [resolveComicCover] извлекает обложку.
 */
public class JellyfinComicCoverSource(
  private val provider: JellyfinClientProvider,
  private val cache: ComicCoverCache,
  private val extractor: ComicCoverExtractor = ComicCoverExtractor(),
  /**
   * По умолчанию — клиент из [comicHttpClient].
   */
  private val http: OkHttpClient = comicHttpClient(),
) : ComicCoverSource {

  /**
   * Steps run cheapest first: cache, the unreadable mark, the file kind, then the session. Any
   * missing piece gives null instead of an error.
   */
  override suspend fun load(ref: ComicRef): ComicCover? =
    withContext(ioDispatcher) {
      val stem = ref.signature

      // Быстрый путь, сеть не трогаю.
      cache.cached(stem)?.let {
        return@withContext ComicCover(it, cache.crop(stem))
      }

      // Файл уже признан нечитаемым — повторно не пробуем.
      if (cache.isKnownUnreadable(stem)) return@withContext null

      val readability = ComicFile.kindOf(ref.fileHint)
      if (readability == null || !ComicFile.isReadable(readability)) return@withContext null

      // A failing session() becomes null, so the cover is just absent.
      val mySession = runCatching { provider.session() }.getOrNull() ?: return@withContext null
      // The trailing slash is trimmed so the path never gets a double slash.
      val baseUrl = mySession.api.baseUrl?.trimEnd('/') ?: return@withContext null
      val token = mySession.api.accessToken ?: return@withContext null
      // A new source per load, so the learned length and Range support never carry over between
      // items.
      val source = HttpRangeSource(http, "$baseUrl/Items/${ref.itemId}/File", authorizationHeader(token))
      resolveComicCover(ref, source, extractor, cache)
    }

  private fun authorizationHeader(token: String) =
    "MediaBrowser Client=\"Tessera\", Device=\"Tessera\", DeviceId=\"tessera-comics\", Version=\"1\", Token=\"$token\""
}

/**
 * Таймауты: соединение 10 с, чтение 30 с, весь вызов 60 с.
 */
public fun comicHttpClient(): OkHttpClient =
  OkHttpClient.Builder()
    .connectTimeout(10 , TimeUnit.SECONDS)
    .readTimeout(30,TimeUnit.SECONDS)
    .callTimeout(60 ,TimeUnit.SECONDS)
    .build()
