package com.calrolia.tv.source.plex

import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.plex.PlexStandIn
import com.calrolia.stubs.plex.PlexTvStandIn
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.openPrefs
import com.calrolia.tv.plexMediaSource
import com.calrolia.tv.source.MediaSourceBundle
import java.io.File
import kotlinx.coroutines.runBlocking
import java.nio.file.Files

/** The Plex server and plex.tv stand-ins over a fresh sample folder, and the program's Plex bundle pointed at them. */
class PlexStandIns : AutoCloseable {
    val media: File = Files.createTempDirectory("calrolia-plex-media").toFile().also { makeSampleMedia(it) }
    lateinit var tv: PlexTvStandIn
    val server: PlexStandIn = PlexStandIn.start(media, gdmPort = 0, acceptsToken = { tv.isAccountToken(it) })

    init {
        tv = PlexTvStandIn.start(servers = listOf(server))
    }

    /** A new device: empty settings, and the bundle the program builds for Plex, with plex.tv at the stand-in. */
    fun newDevice(): Pair<AppPrefs, MediaSourceBundle> {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-plex-config").toFile())
        System.setProperty("calrolia.plex_tv_url", tv.baseUrl)
        return prefs to plexMediaSource(prefs)
    }

    /** A device set up on the server's typed address, signed in to the linked account. */
    fun connectedDevice(): MediaSourceBundle = runBlocking {
        val (_, bundle) = newDevice()
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("", tv.accountToken)
        bundle
    }

    /** A connection of the stand-in's own, to look at the server's state the way the client reads it. */
    fun session(): PlexConnection = PlexConnection(server.baseUrl, tv.accountToken, "plex-test")

    override fun close() {
        server.close()
        tv.close()
    }
}
