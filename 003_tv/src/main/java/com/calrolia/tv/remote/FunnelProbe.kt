package com.calrolia.tv.remote

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks whether a Funnel hostname answers `/System/Info/Public` over HTTPS,
 * retrying a few times before giving up.
 */
internal object FunnelProbe {

    /**
     * callTimeout caps each attempt at 8 seconds, so three attempts plus two waits take about 30
     * seconds at most.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Whether [funnelHostname] answers with a 2xx response within [attempts]
     * tries, waiting [RETRY_MS] between them. A blank or null hostname never
     * answers.
     */
    suspend fun answers(funnelHostname: String?, attempts: Int = ATTEMPTS): Boolean {
        // Trimmed so that surrounding whitespace never ends up inside the URL.
        val host = funnelHostname?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val url = "https://$host/System/Info/Public"
        // The first attempt runs at once and waits fall only between attempts; zero attempts
        // returns false with no request.
        repeat(attempts) { attempt ->
            if (attempt > 0) delay(RETRY_MS)
            // Any failure of the request counts as "not answering".
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    http.newCall(Request.Builder().url(url).get().build())
                        .execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
            if (ok) return true
        }
        return false
    }

    private const val ATTEMPTS = 3
    private const val RETRY_MS = 3_000L
}

internal const val ENABLE_CODE_NOT_REACHABLE_YET = "not_reachable_yet"
