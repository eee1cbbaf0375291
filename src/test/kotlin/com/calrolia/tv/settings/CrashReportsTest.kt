package com.calrolia.tv.settings

import com.calrolia.stubs.sentry.SentryStandIn
import com.calrolia.tv.startCrashReports
import io.sentry.Sentry
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Crash reports: off without a DSN; with one, a crash reaches the Sentry stand-in with its token redacted. */
class CrashReportsTest {
    @Test
    fun aCrashArrivesWithItsTokenRedactedAndWithoutADsnNothingStarts() {
        // Without a DSN startCrashReports answers false and Sentry stays disabled.
        assertFalse(startCrashReports(null, "test"))
        assertFalse(Sentry.isEnabled())
        SentryStandIn.start().use { standIn ->
            assertTrue(startCrashReports(standIn.dsn(), "test"))
            try {
                Sentry.captureException(IllegalStateException("GET http://box:8096/Items?api_key=s3cr3t-token failed"))
                Sentry.flush(10_000)
            } finally {
                Sentry.close()
            }
            val value = standIn.events.single()["exception"]!!.jsonObject["values"]!!.jsonArray.single()
                .jsonObject["value"]!!.jsonPrimitive.content
            assertEquals("GET http://box:8096/Items?api_key=REDACTED failed", value)
        }
    }
}
