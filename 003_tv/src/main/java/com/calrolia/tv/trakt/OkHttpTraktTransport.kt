/*
 * Sends one TraktRequest over OkHttp on the IO dispatcher and copies the status code, body text
 * and headers into a TraktResponse. The request is built from the URL, headers and method,
 * executed once as a blocking call, and the response is closed after it is read.
 */
package com.calrolia.tv.trakt

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The device [TraktTransport]: a bounded OkHttp client. Call, connect, read and
 * write are time-capped. Network I/O runs on [Dispatchers.IO]; failures surface
 * to the caller as exceptions.
 */
class OkHttpTraktTransport(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15L, TimeUnit.SECONDS)
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .build(),
) : TraktTransport {

    override suspend fun send(request: TraktRequest): TraktResponse = withContext(Dispatchers.IO) {
        val reqBuilder = Request.Builder().url(request.url)
        request.headers.forEach { (name, value) -> reqBuilder.header(name, value) }
        // The method is matched case-insensitively, and every non-GET method is given a JSON body.
        // A null body is sent as {}, so POST-style calls never go out without one.
        when (request.method.uppercase()) {
            "GET" -> reqBuilder.get()
            else -> reqBuilder.method(
                request.method.uppercase(),
                (request.body ?: "{}").toRequestBody(JSON),
            )
        }
        // The body is read inside use, before the response closes. A missing body becomes an empty
        // string, and a repeated header name keeps a single value.
        http.newCall(reqBuilder.build()).execute().use { response ->
            TraktResponse(
                response.code,
                response.body?.string().orEmpty(),
                response.headers.names().associateWith { response.headers[it].orEmpty() },
            )
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
