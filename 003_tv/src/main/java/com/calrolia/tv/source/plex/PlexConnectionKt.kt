/*
 * Supplies a zero-length request body and an OkHttp client with fixed connect, read and whole-call
 * timeouts.
 */
@file:JvmName("PlexConnectionKt")

package com.calrolia.tv.source.plex

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sent with non-GET/HEAD requests, because OkHttp requires a body for methods such as POST and
 * PUT.
 */
internal val EMPTY_BODY: RequestBody = ByteArray(0).toRequestBody(null)

/**
 * OkHttp client with Plex-tuned timeouts.
 */
fun plexHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .build()
