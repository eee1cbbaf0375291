package com.calrolia.tv.source

/**
 * The active backend's server-side skip-intro status, rendered as a settings line.
 */
interface SkipIntroStatusReader {
    /**
     * Suspending, so implementations may query the server before building the line.
     */
    suspend fun settingsLine(): String
}
