package com.calrolia.tv.update

/**
 * The `latest` version a store reports: its [version] name and [versionCode]. Either may
 * be null when the probe can't read it — we then decline to offer an update rather than guess.
 */
data class StoreRelease(val version: String?, val versionCode: Int?)
