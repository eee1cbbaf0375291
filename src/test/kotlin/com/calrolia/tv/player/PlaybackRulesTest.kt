package com.calrolia.tv.player

import com.calrolia.tv.data.AwayQuality
import com.calrolia.tv.data.LinkReading
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.RemoteLinkMemory
import com.calrolia.tv.data.RemoteRungs
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.TransportClassifier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules playback rests on that the stand-in runs cannot reach: the audio pick at start, the stall step-down, the stall itself and the away cap ladder. */
class PlaybackRulesTest {
    private fun track(i: Int, lang: String?, default: Boolean = false) = AudioStreamTrack(i, lang, null, 2, default, "aac")

    @Test
    fun theAudioTrackAtStartFollowsTheRememberedChoiceThenTheLanguagePreference() {
        val tracks = listOf(track(1, "eng", default = true), track(2, "fra"))
        assertEquals(1, AudioPick.atStart(tracks, openingOrdinal = null, remembered = null, preferredLanguage = "fr"))
        assertEquals(1, AudioPick.atStart(tracks, openingOrdinal = null, remembered = 1, preferredLanguage = "en"))
        // Already playing the preferred language, or only one track: nothing to switch.
        assertNull(AudioPick.atStart(tracks, openingOrdinal = null, remembered = null, preferredLanguage = "en"))
        assertNull(AudioPick.atStart(tracks.take(1), openingOrdinal = null, remembered = null, preferredLanguage = "fr"))
        assertNull(AudioPick.atStart(tracks, openingOrdinal = null, remembered = null, preferredLanguage = "deu"))
    }

    @Test
    fun twoStallsInTheWindowStepTheAwayCapDownButNotJustAfterASeek() {
        val cap = 8_000_000L
        val rule = StarvationRule(capBps = cap, deliveryCounts = false)
        rule.onSeek(0)
        assertNull(rule.onStall(500))
        assertNull(rule.onStall(60_000))
        val step = assertNotNull(rule.onStall(100_000))
        assertEquals(StarvationRule.Reason.STALLED_TWICE, step.reason)
        assertEquals(RemoteRungs.nextDown(cap), step.toCapBps)

        val spaced = StarvationRule(capBps = cap, deliveryCounts = false)
        assertNull(spaced.onStall(10_000))
        assertNull(spaced.onStall(10_000 + StarvationRule.REBUFFER_WINDOW_MS + 1))
        // At home there is no cap, so nothing to step down from.
        val home = StarvationRule(capBps = null, deliveryCounts = false)
        assertNull(home.onStall(1_000)); assertNull(home.onStall(2_000))
    }

    @Test
    fun aStallIsAFreezeOfAMovingPlayheadThatWantsToPlayCountedOncePerFreeze() {
        val d = PlayheadStallDetector(stallMs = 1_500)
        // Frozen from the first sample: still starting, not a stall.
        assertFalse(d.sample(0, 0, true)); assertFalse(d.sample(5_000, 0, true))
        assertFalse(d.sample(5_100, 100, true))
        assertFalse(d.sample(6_599, 100, true))
        assertTrue(d.sample(6_600, 100, true))
        assertFalse(d.sample(9_000, 100, true), "one event per freeze")
        // A pause is no stall; the freeze is timed again from the play, and from a seek.
        assertFalse(d.sample(9_100, 100, false)); assertFalse(d.sample(10_599, 100, true))
        assertFalse(d.sample(10_700, 300, true))
        d.onSeek(11_000)
        assertFalse(d.sample(12_499, 300, true))
        assertTrue(d.sample(12_500, 300, true))
    }

    @Test
    fun theAwayCapComesFromTheChosenQualityElseTheMeasuredLinkOnTheLadder() {
        var now = 1_000_000L
        val c = TransportClassifier(links = RemoteLinkMemory { now })
        assertNull(c.capBps(), "at home no cap")
        c.forceRemote = true
        assertTrue(c.autoNeedsMeasurement())
        assertEquals(RemoteRungs.STANDARD_BPS, c.capBps(), "no measurement yet")
        // 2 MiB in 2 s is about 8.4 Mbps; 70 % of it snaps down to the 4 Mbps rung. Too few bytes give no figure.
        assertEquals(RemoteRungs.STANDARD_BPS, c.recordProbe(LinkReading(2L * 1024 * 1024, 2_000)))
        assertNull(c.recordProbe(LinkReading(100_000, 2_000)))
        assertEquals(RemoteRungs.STANDARD_BPS, c.capBps())
        now += RemoteLinkMemory.FAILED_PROBE_FRESH_MS
        assertTrue(c.autoNeedsMeasurement(), "a failed probe is tried again after ten minutes")
        assertEquals(RemoteRungs.BEST_BPS, c.recordProbe(LinkReading(2L * 1024 * 1024, 1_000)))
        c.awayQuality = AwayQuality.DATA_SAVER
        assertEquals(1_500_000L, c.capBps(), "a fixed quality wins over the measurement")
        assertEquals(RemoteRungs.FLOOR_BPS, RemoteRungs.fromThroughput(-5))
        assertEquals(listOf(RemoteRungs.STANDARD_BPS, RemoteRungs.FLOOR_BPS, null), listOf(RemoteRungs.BEST_BPS, RemoteRungs.DATA_SAVER_BPS, RemoteRungs.FLOOR_BPS).map(RemoteRungs::nextDown))
    }
}
