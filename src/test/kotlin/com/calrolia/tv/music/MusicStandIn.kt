package com.calrolia.tv.music

import com.calrolia.stubs.audio.StandInAudioOutput
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import com.calrolia.tv.MusicPlayer
import com.calrolia.tv.musicPlayer
import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.player.AudioFlow
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.FolderQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.fail

/** A class of tests against one stand-in serving the sample media. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class OnStandIn {
    private val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    protected lateinit var server: JellyfinStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media) }
    @AfterAll fun stop() { server.close() }
}

/** The program's Jellyfin source signed in as alice on [server], as the wizard leaves it. */
internal fun signedIn(server: JellyfinStandIn): Pair<AppPrefs, MediaSourceBundle> = runBlocking {
    val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
    val jellyfin = calroliaJellyfin(prefs)
    val provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
    val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
    val bundle = jellyfinMediaSource(provider, setup)
    bundle.setupFlow.selectServer(server.baseUrl)
    bundle.setupFlow.signInWithPassword("alice", "alice-pass")
    prefs to bundle
}

/** The sound device stand-in on a clock the test moves. */
internal class Device {
    val now = AtomicLong(1_000_000L)
    val output = StandInAudioOutput(clock = now::get)
    fun advance(ms: Long) { now.addAndGet(ms) }
}

/** Waits (up to five seconds) until [check] holds. */
internal suspend fun until(what: String, check: () -> Boolean) {
    try {
        withTimeout(5_000) { while (!check()) delay(20) }
    } catch (e: Exception) {
        fail("timed out waiting until $what")
    }
}

/** The program's music player on a [Device], signed in to a stand-in; [scope] ends with the test. */
internal class Player(val music: MusicPlayer, val device: Device, val bundle: MediaSourceBundle, val prefs: AppPrefs) {
    val flow: AudioFlow get() = music.flow
    val scope: CoroutineScope get() = music.scope

    /** The sample album's tracks, listed the way the wall lists them. */
    suspend fun albumTracks(server: JellyfinStandIn): List<AudioTrack> {
        val albumId = server.itemId(ALBUM)!!
        return FolderQueue.build(CatalogAudioFolders(bundle.catalog, albumId, "MusicAlbum"), albumId, false)
    }
}

/** Runs [block] on a fresh player signed in to [server], and releases it after. */
internal fun withPlayer(server: JellyfinStandIn, block: suspend Player.() -> Unit) = runBlocking {
    val (prefs, bundle) = signedIn(server)
    val device = Device()
    val music = musicPlayer(bundle, prefs, CoroutineScope(SupervisorJob() + Dispatchers.Default), device.output)
    try {
        Player(music, device, bundle, prefs).block()
    } finally {
        music.flow.release()
        music.scope.cancel()
    }
}

/** The sample album: three tracks of three minutes. */
internal const val ALBUM = "music/The Placeholders/Test Pattern (2020)"

internal fun JellyfinStandIn.track(n: Int): String =
    itemId(listOf("$ALBUM/01 - Opening Tone.mp3", "$ALBUM/02 - Sine Wave Blues.mp3", "$ALBUM/03 - Closing Hum.mp3")[n])!!

/** Whether the device has [itemId]'s universal stream open. */
internal fun Device.plays(itemId: String) = output.url?.replace("-", "")?.contains("/Audio/${itemId.replace("-", "")}/universal") == true
