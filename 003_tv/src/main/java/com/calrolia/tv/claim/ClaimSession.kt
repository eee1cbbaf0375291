package com.calrolia.tv.claim

import com.calrolia.tv.data.AppPrefs

/**
 * Runs the claim protocol against the server of the stored connection: read the claim state, or claim
 * with a code (optionally replacing an existing claim).
 */
class ClaimSession(private val prefs: AppPrefs, private val client: ClaimClient = ClaimClient()) {

  suspend fun read(): ClaimRead {
    // A missing stored connection, or one that throws when read, yields UNAUTHORIZED without
    // contacting the server.
    val c = runCatching { prefs.connection() }.getOrNull()
        ?: return ClaimRead(refusal = ClaimOutcome.UNAUTHORIZED)
    return client.read(c.serverUrl, c.accessToken)
  }

  suspend fun claim(code: String, replace: Boolean): ClaimAttempt {
    // As in read, no usable connection means the code is never sent.
    val c = runCatching { prefs.connection() }.getOrNull()
        ?: return ClaimAttempt(ClaimOutcome.UNAUTHORIZED)
    return client.claim(c.serverUrl, c.accessToken, code, replace)
  }
}
