@file:JvmName("EmbyConnectionKt")

package com.calrolia.tv.source.emby

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

internal val JSON = "application/json; charset=utf-8".toMediaType()

/** The empty body sent by a non-GET/HEAD call without JSON (OkHttp refuses a null one for those methods). */
internal val EMPTY_BODY = ByteArray(0).toRequestBody(null)

/**
 * The call timeout caps the whole exchange at 45 s, even when each read stays under 30 s.
 */
fun embyHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .build()
