package com.calrolia.tv.comics

import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * [ByteRangeSource] поверх HTTP.
 *
 * Каждое чтение = один запрос с заголовком `Range: bytes=a-b`, и сервер отдаёт
 * **ровно** запрошенный кусок (`206`).
 *
 * [authorization] — готовое значение заголовка `Authorization` (его знает слой
 * с доменом, а не этот пакет), поэтому здесь нет «знания» про Jellyfin.
 *
 * @param http OkHttp-клиент для запросов
 * @param url адрес файла
 * @param headers заголовки запроса
 */
class HttpRangeSource(
  private val http: OkHttpClient,
  private val url: String,
  private val headers: Map<String, String>
) : ByteRangeSource {

  constructor(
    http: OkHttpClient,
    url: String,
    authorization: String
  ) : this(http, url, mapOf("Authorization" to authorization))

  /**
   * Запасной конструктор со своим клиентом из [comicHttpClient].
   */
  constructor(url: String, authorization: String) :
    this(comicHttpClient(), url, authorization)

  constructor(url: String, headers: Map<String, String>) : this(comicHttpClient(), url, headers)

  /**
   * Общий размер файла, или [UNKNOWN], пока он не узнан.
   */
  @Volatile
  private var known: Long = UNKNOWN

  /**
   * Обслуживает ли сервер `Range: bytes=a-b`. Сбрасывается в `false`, когда
   * сервер отвечает `200` вместо `206`.
   */
  @Volatile
  private var rangesSupported = true

  override suspend fun length(): Long {
    // Only a learned size is cached. UNKNOWN is never cached, so each call repeats the probe.
    if (known != UNKNOWN) return known
    val request = Request.Builder()
      .url(url)
      .apply { headers.forEach { (name, value) -> header(name, value) } }
      .header("Range", "bytes=0-0")
      .build()
    // Probe with bytes=0-0 so a 206 carries the total after the slash, e.g. "bytes 0-0/52341"
    // gives 52341. A total of "*" stays UNKNOWN and is probed again next call.
    known = http.newCall(request).execute().use {
      when (it.code) {
        HttpURLConnection.HTTP_PARTIAL ->
          it.header("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull() ?: UNKNOWN
        // A 200 means Range was ignored, so Content-Length is the whole file and later reads past
        // offset 0 are refused.
        HttpURLConnection.HTTP_OK -> {
          rangesSupported = false
          it.header("Content-Length")?.toLongOrNull() ?: UNKNOWN
        }
        // 416: общий размер всё равно может прийти в `Content-Range`.
        416 -> it.header("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull()
          ?: throw IOException("the server answered 416 with no total to a length probe of $url")
        else -> {
          throw IOException("the server answered ${it.code} to a length probe of $url")
        }
      }
    }
    return known
  }

  override suspend fun read(offset: Long, length: Int): ByteArray {
    // A non-positive length or a negative offset returns empty without a request.
    if (length <= 0 || offset < 0) {
      return EMPTY
    }
    // After a 200, only reads from offset 0 can be served, because the body always starts at byte
    // 0.
    if (!rangesSupported && offset > 0) {
      // Без поддержки Range сервер отдаёт файл только с начала.
      throw IOException("this server ignores Range requests, so bytes at $offset cannot be fetched")
    }

    // The Range end is inclusive: offset 100 with length 50 gives bytes=100-149.
    val last = offset + length - 1
    val request = Request.Builder()
      .url(url)
      .apply { headers.forEach { (name, value) -> header(name, value) } }
      .header("Range", "bytes=$offset-$last")
      .build()

    http.newCall(request).execute().use {
      return when {
        it.code == HttpURLConnection.HTTP_PARTIAL -> {
          drain(it, length)
        }

        // The full file came back, and drain keeps only the first length bytes.
        it.code == HttpURLConnection.HTTP_OK && offset == 0L -> {
          rangesSupported = false
          drain(it, length)
        }

        it.code != 416 -> {
          throw IOException("the server answered ${it.code} to a ranged read of $url")
        }

        // `416`: запрошенный кусок лежит за концом файла.
        else -> EMPTY
      }
    }
  }

  /**
   * Читает из тела не больше [most] байтов (меньше, если `Content-Length` меньше).
   */
  private fun drain(response: Response, most: Int): ByteArray {
    val body = response.body ?: return EMPTY
    val declared = body.contentLength()

    // Reads fewer bytes when the body declares fewer, e.g. 20 declared for a 50-byte request gives
    // 20.
    val toRead = if (declared >= 0 && declared < most) declared.toInt() else most
    if (toRead == 0) {
      return EMPTY
    }

    val stream = body.byteStream()
    val value = ByteArray(toRead)
    var done = 0
    while (done < toRead) {
      val read = stream.read(value, done, toRead - done)
      // An early end of the stream stops the loop, and a shorter array is returned.
      if (read <= 0) break
      done += read
    }
    return if (done == toRead) value else value.copyOf(done)
  }

  private companion object {
    val EMPTY = ByteArray(0)

    /** Значение [known], пока длина неизвестна. */
    const val UNKNOWN = -1L
  }
}
