package com.calrolia.tv.player

import com.calrolia.tv.data.RemoteRungs
import com.calrolia.tv.data.StarvationRule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The rules playback rests on that the stand-in runs cannot reach: the audio pick at start and the stall step-down. */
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
}
