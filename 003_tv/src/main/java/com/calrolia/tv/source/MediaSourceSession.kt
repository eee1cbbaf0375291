package com.calrolia.tv.source

/**
 * An active session with a backend.
 *
 * @property userId The backend's own identifier for the signed-in account.
 */
data class MediaSourceSession(val userId: String)
