package com.calrolia.tv.settings

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.Attribution
import com.calrolia.tv.data.CALROLIA_ATTRIBUTIONS
import com.calrolia.tv.data.CALROLIA_LICENSE_TEXTS
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpEnding
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.downloadsGroupUi
import com.calrolia.tv.forgetStranded
import com.calrolia.tv.loadDeviceChoices
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.keptForAnotherServerLine
import com.calrolia.tv.offline.strandedSweepAsk
import com.calrolia.tv.openDownloads
import com.calrolia.tv.openPrefs
import com.calrolia.tv.player.PlaybackPrefs
import com.calrolia.tv.savePlaybackChoice
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.AccountPasswordController
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.ServerPluginConcierges
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The settings pages' jobs through the program's own classes, against the Jellyfin stand-in where a page talks to the server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SettingsJobsTest {
    /**
     * Built once, since the PER_CLASS lifecycle gives the whole class a single instance, so one
     * media folder serves every test.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media) }
    @AfterAll fun stop() { server.close() }

    private class Signed(val prefs: AppPrefs, val password: AccountPasswordController, val setup: SetupController, val bundle: MediaSourceBundle, val provider: JellyfinClientProvider)

    /** A fresh device signed in as [user], as the wizard leaves it. */
    private fun signedIn(user: String, password: String): Signed = runBlocking {
        /**
         * Each call gets its own config directory, so two devices signed in as the same user never
         * share prefs.
         */
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val jellyfin = calroliaJellyfin(prefs)
        val provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        val bundle = jellyfinMediaSource(provider, setup)
        /**
         * The server is selected before signing in, the order the setup flow takes.
         */
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword(user, password)
        Signed(prefs, AccountPasswordController(provider), setup, bundle, provider)
    }

    @Test
    fun changingMyPasswordNeedsTheCurrentOneAndThenTheNewOneSignsIn() = runBlocking {
        // The owner too: one's own password is never changed without the current one.
        for ((user, pass) in listOf("bob" to "bob-pass", "alice" to "alice-pass")) {
            val s = signedIn(user, pass)
            // The outcomes in order: a wrong current password, then an empty new one, and only
            // then a real change; the first two leave the password as it was, so the third can
            // still use the old one.
            assertEquals(PasswordChangeOutcome.WRONG_CURRENT, s.password.changeMyPassword("not-$pass", "fresh-$user"))
            assertEquals(PasswordChangeOutcome.EMPTY, s.password.changeMyPassword(pass, ""))
            assertEquals(PasswordChangeOutcome.CHANGED, s.password.changeMyPassword(pass, "fresh-$user"))
            // Another device signs in with the new password, and puts the old one back.
            assertEquals(PasswordChangeOutcome.CHANGED, signedIn(user, "fresh-$user").password.changeMyPassword("fresh-$user", pass))
        }
    }

    @Test
    fun playbackChoicesAreStoredAndTheNextStartHandsThemToThePlayer() = runBlocking {
        val prefs = signedIn("bob", "bob-pass").prefs
        prefs.savePlaybackChoice(PlaybackChoice.AutoPlayNext(false))
        prefs.savePlaybackChoice(PlaybackChoice.SkipPrompts(false))
        prefs.savePlaybackChoice(PlaybackChoice.AudioLanguage("FRE"))
        prefs.savePlaybackChoice(PlaybackChoice.VolumeNormalization(true))
        // PlaybackPrefs is shared state, so it is set to true first; the false read after
        // loadDeviceChoices then proves the stored choice was applied and not left over.
        PlaybackPrefs.autoPlayNext = true
        loadDeviceChoices(prefs)
        assertFalse(PlaybackPrefs.autoPlayNext)
        assertFalse(PlaybackPrefs.skipPrompts)
        // Stored as "FRE", handed to the player as "fre".
        assertEquals("fre", PlaybackPrefs.effectiveAudioLanguage())
        assertTrue(prefs.volumeNormalizationFlow.first())
        // With auto-play off an episode's natural end leaves instead of rolling on to the next one.
        val next = NextUpInfo("Episode", NextEpisode("e2", "Second"))
        // With auto-play off, a natural end at 60 000 ms that has a next episode still yields
        // Leave.
        assertEquals(NextUpEnding.Leave, NextUpChain.onNaturalEnd(runtimeMs = 60_000, info = next))
        prefs.savePlaybackChoice(PlaybackChoice.AudioLanguage("klingon"))
        // An unrecognised language such as "klingon" leaves the player with no audio language at
        // all.
        loadDeviceChoices(prefs)
        assertNull(PlaybackPrefs.audioLanguage)
    }

    @Test
    fun theOwnerSetsTheSkipIntroPluginUpFromPlaybackAndRemovesItAndAMemberIsToldWhoCan() = runBlocking {
        server.version = "10.11.11"
        try {
            // Alice is the owner here; each call of the lambda signs a fresh device in.
            val segments = ServerPluginConcierges.forBackend(BackendKind.JELLYFIN) { signedIn("alice", "alice-pass").provider }!!.segments
            assertEquals("Your server needs a plugin", segments.settingsLine())
            segments.install()
            val ready = segments.status()
            // After install the status reads Ready and names "Intro Skipper" as the removable
            // provider.
            assertEquals("Ready" to "Intro Skipper", ready.settingsLine() to ready.removableProvider)
            segments.remove()
            assertEquals("Your server needs a plugin", segments.settingsLine())
            // Bob, a member, gets the same concierge but is told who can set it up instead.
            val member = ServerPluginConcierges.forBackend(BackendKind.JELLYFIN) { signedIn("bob", "bob-pass").provider }!!.segments
            assertEquals("Ask whoever runs your server - only they can set this up", member.settingsLine())
        } finally {
            server.version = JellyfinStandIn.VERSION
        }
    }

    @Test
    fun theOwnerChoosesWhichLibrariesTravelAndAMemberThenCannotChangeIt() = runBlocking {
        val owner = signedIn("alice", "alice-pass")
        val films = owner.bundle.catalog.libraries().first { it.name.equals("films", ignoreCase = true) }.id
        // The owner's update both stores the chosen set and leaves a scoped remote user in prefs.
        owner.setup.updateReachableLibraries(setOf(films))
        assertEquals(setOf(films), owner.prefs.reachableLibraries())
        assertNotNull(owner.prefs.scopedRemoteUser())
        val member = signedIn("bob", "bob-pass")
        // A member's attempt throws IllegalStateException and leaves that member's reachable
        // libraries empty.
        assertFailsWith<IllegalStateException> { member.setup.updateReachableLibraries(emptySet()) }
        assertEquals(emptySet(), member.prefs.reachableLibraries())
    }

    @Test
    fun forgettingTheServerKeepsThisDevicesChoicesAndResetClearsThemToo() = runBlocking {
        val prefs = signedIn("bob", "bob-pass").prefs
        prefs.saveAutoPlayNext(true)
        prefs.saveCloseToTray(true)
        // clearSetup drops the connection but keeps this device's own choices; clearAll below
        // resets those to false as well.
        prefs.clearSetup()
        assertNull(prefs.connection())
        assertTrue(prefs.autoPlayNext())
        assertTrue(prefs.closeToTray())
        prefs.clearAll()
        assertFalse(prefs.autoPlayNext())
        assertFalse(prefs.closeToTray())
    }

    @Test
    fun everyLicenceTheNoticesNameHasItsFullText() {
        val texts = CALROLIA_LICENSE_TEXTS.associateBy { it.id }
        // Every licence text must be longer than 500 characters, a floor against stub texts.
        assertTrue(texts.values.all { it.body.length > 500 })
        val named = CALROLIA_ATTRIBUTIONS.map(Attribution::license).toSet()
        // The set difference leaves exactly the licences named in the notices that have no text;
        // only "UnRAR" may be among them.
        assertEquals(setOf("UnRAR"), named - texts.keys)
        assertNotNull(texts["GPL-3.0"])
    }

    @Test
    fun theDownloadsPageShowsWhatIsStoredAndTheManagerCountsAgainstTheChosenLimit() = runBlocking {
        val s = signedIn("bob", "bob-pass")
        // Each test gets its own downloads root, so stored copies never leak between tests.
        val downloads = openDownloads(s.prefs, s.provider, isEntitled = { false }, CoroutineScope(Dispatchers.Default),
            root = Files.createTempDirectory("calrolia-downloads").toFile())
        val fresh = downloadsGroupUi(downloads)
        assertEquals(DownloadSettings(), fresh.settings)
        // Before any limit is stored the settings equal the defaults and there is no budget.
        assertNull(fresh.budgetBytes)
        // A limit of 8 000 000 000 bytes, low quality and the last 3 episodes kept.
        s.prefs.saveDownloadSettings(DownloadSettings(defaultQuality = DownloadQuality.LOW, budgetBytes = 8_000_000_000L, keepLastEpisodes = 3))
        val chosen = downloadsGroupUi(downloads)
        assertEquals(DownloadQuality.LOW, chosen.settings.defaultQuality)
        assertEquals(3, chosen.settings.keepLastEpisodes)
        // The manager's own account: room is bounded by the limit now stored.
        assertEquals(8_000_000_000L, chosen.budgetBytes)
        assertTrue(chosen.remainingBytes <= 8_000_000_000L)
    }

    @Test
    fun copiesLeftFromAnUnreadableDownloadsListAreOfferedForDeletionAndTheDeleteTakesThem() = runBlocking {
        val s = signedIn("bob", "bob-pass")
        val root = Files.createTempDirectory("calrolia-downloads").toFile()
        // A 2 000 000 byte copy, which the question below reads as 2 MB.
        val copy = File(root, "media/stray.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(2_000_000)) }
        // An unreadable downloads list means no entry claims the copy, so it counts as left over
        // from an unknown server rather than kept for another one.
        File(root, "downloads.json").writeText("{ not a list")
        val downloads = openDownloads(s.prefs, s.provider, isEntitled = { false }, CoroutineScope(Dispatchers.Default), root = root)
        val ui = downloadsGroupUi(downloads)
        assertNull(ui.parked.keptForAnotherServerLine())
        assertEquals("1 film left over from a server this device no longer knows are using 2 MB in ${root.path}. Nothing here can bring them back. Delete them?",
            ui.parked.strandedSweepAsk(ui.folderPath!!))
        // forgetStranded deletes the copy, after which the sweep has nothing left to ask about.
        forgetStranded(downloads)
        assertNull(downloadsGroupUi(downloads).parked.strandedSweepAsk(root.path))
        assertFalse(copy.exists())
    }
}
