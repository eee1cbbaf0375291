package com.calrolia.tv.data

/**
 * Client name and version of the app.
 */
object DevConfig {
    /**
     * These are compile-time constants, so callers must be recompiled after a change.
     */
    const val CLIENT_NAME = "Calrolia"
    const val CLIENT_VERSION = "0.1.0"
}
