package com.calrolia.tv

import com.calrolia.tv.data.installSecretRedaction
import io.sentry.Sentry

/** Where crash reports go: the `calrolia.sentry.dsn` setting, else `CALROLIA_SENTRY_DSN`; none when blank. */
fun crashReportDsn(): String? =
    (System.getProperty("calrolia.sentry.dsn") ?: System.getenv("CALROLIA_SENTRY_DSN"))?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Starts Sentry for [dsn], scrubbing secrets out of every event and breadcrumb before it leaves
 * ([installSecretRedaction]). With no DSN Sentry stays off. Returns whether it started.
 */
fun startCrashReports(dsn: String?, release: String): Boolean {
    if (dsn == null) return false
    Sentry.init { options ->
        options.dsn = dsn
        options.release = release
        installSecretRedaction(options)
    }
    return true
}
