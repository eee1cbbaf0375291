/*
 * Checks three pure rules behind the Away card against a fixed clock, so every timestamp is
 * reproducible: which device owns an account row (`rowOwnership`), whether the hub was seen
 * recently enough (`hubIsFresh`), and which single `AwayTruth` state `awayTruth` picks for a row.
 * The `row` helper builds a `RemoteHubState` and adjusts only the fields each case needs.
 */
package com.calrolia.tv.account

import com.calrolia.tv.remote.AccountHomeServer
import com.calrolia.tv.remote.AccountSummary
import com.calrolia.tv.remote.AwayRowOwnership
import com.calrolia.tv.remote.AwayTruth
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.RemoteHubState
import com.calrolia.tv.remote.awayTruth
import com.calrolia.tv.remote.hubIsFresh
import com.calrolia.tv.remote.rowOwnership
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the Away card rests on: whose row it is, how fresh the hub is, and which state it shows. */
class AwayTruthTest {
    /**
     * A fixed instant keeps results independent of the wall clock; `ago(ms)` gives the ISO text
     * for that many milliseconds before it.
     */
    private val now = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()
    private fun ago(ms: Long) = Instant.ofEpochMilli(now - ms).toString()

    /**
     * `desired` defaults to `actual`. `seenAgo = 0` means seen exactly at `now`, and null means
     * never seen. A hostname is filled only when `actual` is Funnel, which is why the WaitingOff
     * case below copies the row with the hostname cleared.
     */
    private fun row(actual: DesiredIngress?, desired: DesiredIngress? = actual, seenAgo: Long? = 0, kind: String? = null,
        ownership: AwayRowOwnership = AwayRowOwnership.Ours) =
        RemoteHubState("hs", "Home PC", actual, desired, if (actual == DesiredIngress.Funnel) "home.tail.ts.net" else null,
            seenAgo?.let(::ago), null, kind, ownership)

    @Test
    fun ownershipOfTheAccountRow() {
        // Each given value becomes the second argument of an `AccountHomeServer`, with first
        // arguments h0, h1 and so on.
        fun summary(vararg ids: String?) = AccountSummary("a", "e@x", false, servers = ids.mapIndexed { i, id -> AccountHomeServer("h$i", id) })
        assertEquals(AwayRowOwnership.Ours, summary().rowOwnership("jf-1"))
        // Matching ignores surrounding spaces and case: " JF-1 " counts as "jf-1".
        assertEquals(AwayRowOwnership.Ours, summary("other", " JF-1 ").rowOwnership("jf-1"))
        assertEquals(AwayRowOwnership.Foreign, summary("other").rowOwnership("jf-1"))
        // With no id of its own (null) and servers present, the row is Elected rather than
        // Foreign.
        assertEquals(AwayRowOwnership.Elected, summary("a", "b").rowOwnership(null))
    }

    @Test
    fun theHubIsFreshForElevenMinutesInclusive() {
        // 660_000 ms is exactly eleven minutes and is still fresh; one millisecond more is stale,
        // and no last-seen time is never fresh.
        assertTrue(hubIsFresh(ago(660_000), now))
        assertFalse(hubIsFresh(ago(660_001), now))
        assertFalse(hubIsFresh(null, now))
    }

    @Test
    fun theCardShowsOneStatePerCase() {
        // Ownership is decided before liveness: a Foreign row reads RowNotOurs even with a live
        // Funnel.
        assertEquals(AwayTruth.RowNotOurs, awayTruth(row(DesiredIngress.Funnel, ownership = AwayRowOwnership.Foreign), now))
        assertEquals(AwayTruth.On, awayTruth(row(DesiredIngress.Funnel), now))
        // Last seen an hour ago (3_600_000 ms, well past eleven minutes), with the address not
        // answering.
        assertEquals(AwayTruth.OnNotAnswering, awayTruth(row(DesiredIngress.Funnel, seenAgo = 3_600_000), now, addressAnswers = false))
        assertEquals(AwayTruth.OnUnconfirmed, awayTruth(row(DesiredIngress.Funnel, seenAgo = null), now))
        assertEquals(AwayTruth.OnMoving, awayTruth(row(DesiredIngress.Funnel), now, linkMovedToSidecar = true))
        // The kind is matched trimmed and case-insensitively, so " Companion " counts as
        // companion.
        assertEquals(AwayTruth.OnFromServer, awayTruth(row(DesiredIngress.Funnel, kind = " Companion "), now))
        assertEquals(AwayTruth.OnServerQuiet, awayTruth(row(DesiredIngress.Funnel, seenAgo = null, kind = "companion"), now))
        assertEquals(AwayTruth.WaitingOn, awayTruth(row(DesiredIngress.Off, desired = DesiredIngress.Funnel), now))
        // A live row shows On even while it is asked to turn off; once its address is gone it waits.
        assertEquals(AwayTruth.On, awayTruth(row(DesiredIngress.Funnel, desired = DesiredIngress.Off), now))
        // Clearing `funnelHostname` is what turns the live-looking row into WaitingOff.
        assertEquals(AwayTruth.WaitingOff, awayTruth(row(DesiredIngress.Funnel, desired = DesiredIngress.Off).copy(funnelHostname = null), now))
        assertEquals(AwayTruth.Off, awayTruth(row(DesiredIngress.Off), now))
    }
}
