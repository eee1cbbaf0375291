package com.calrolia.tv.music

import com.calrolia.stubs.audio.StandInAudioOutput
import com.calrolia.stubs.jellyfin.JellyfinStandIn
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.fail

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
