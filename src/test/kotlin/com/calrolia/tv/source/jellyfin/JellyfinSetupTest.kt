package com.calrolia.tv.source.jellyfin

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.openPrefs
import com.calrolia.tv.signedInSource
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.mediaSourceRegistry
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Setting up with a Jellyfin server: the program's own media source against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JellyfinSetupTest {
    /**
     * The sample media is created once for the shared class instance.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media) }
    @AfterAll fun stop() { server.close() }

    /**
     * Keeps prefs and SetupController next to the bundle, because some checks read prefs directly
     * and one saves libraries through setup.
     */
    private class Source(val prefs: AppPrefs, val setup: SetupController, val bundle: MediaSourceBundle)

    /**
     * runBlocking wraps the wiring, and every call uses a new config directory.
     */
    private fun newSource(): Source = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val jellyfin = calroliaJellyfin(prefs)
        val provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        Source(prefs, setup, jellyfinMediaSource(provider, setup))
    }

    @Test
    fun typedAddressAndPasswordSignInStoreTheConnectionAndListTheLibraries() = runBlocking {
        val s = newSource()
        // The flow is reached through the registry's JELLYFIN entry, as the program would look it
        // up, instead of through the bundle directly.
        val flow = mediaSourceRegistry(s.bundle).create(BackendKind.JELLYFIN).setupFlow
        flow.selectServer(server.baseUrl)
        flow.signInWithPassword("alice", "alice-pass")
        val stored = s.prefs.connection()!!
        // A trailing slash on the stored URL is ignored when it is compared.
        assertEquals(server.baseUrl, stored.serverUrl.trimEnd('/'))
        assertEquals(server.userId("alice")!!.replace("-", ""), stored.userId.replace("-", ""))
        val names = s.bundle.catalog.libraries().map { it.name.lowercase() }.toSet()
        // Hidden folders in the sample media are not expected as libraries.
        assertEquals(media.listFiles()!!.filter { it.isDirectory && !it.isHidden }.map { it.name.lowercase() }.toSet(), names)
    }

    @Test
    fun signingInAgainAsAnotherUserLeavesTheRunningProgramOnTheNewSession() = runBlocking {
        // signedInSource yields a source already signed in to this server; the first assertion
        // shows the user is alice.
        val s = signedInSource(openPrefs(Files.createTempDirectory("calrolia-config").toFile()), server.baseUrl)
        assertEquals("alice", s.bundle.catalog.currentUserName())
        // alice is reported as server owner here, and bob is not after he signs in on the same
        // bundle.
        assertTrue(s.bundle.setupFlow.isServerOwner())
        // Change server, as the wizard runs it: the same server, bob signs in.
        s.bundle.setupFlow.selectServer(server.baseUrl)
        s.bundle.setupFlow.signInWithPassword("bob", "bob-pass")
        assertEquals("bob", s.bundle.catalog.currentUserName())
        assertFalse(s.bundle.setupFlow.isServerOwner())
    }

    @Test
    fun aWrongPasswordIsRefusedAndExplained() = runBlocking {
        val flow = newSource().bundle.setupFlow
        flow.selectServer(server.baseUrl)
        val e = assertFailsWith<Throwable> { flow.signInWithPassword("alice", "not-her-password") }
        // The message must contain "didn't match"; the full message is shown if it does not.
        assertTrue(flow.signInErrorMessage(e).contains("didn't match"), flow.signInErrorMessage(e))
    }

    @Test
    fun anAddressWhereNothingAnswersIsRefused() = runBlocking {
        val flow = newSource().bundle.setupFlow
        // Binds a free port and closes it, so that address most likely has nothing listening.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // Here the failure comes from selectServer itself, before any sign-in is tried.
        assertFailsWith<Throwable> { flow.selectServer("http://127.0.0.1:$closed") }
        // Makes the runBlocking body end in Unit.
        Unit
    }

    @Test
    fun quickConnectSignsInOnlyOnceApprovedOnTheServer() = runBlocking {
        val s = newSource()
        val flow = s.bundle.setupFlow
        flow.selectServer(server.baseUrl)
        assertTrue(flow.quickConnectEnabled())
        val handshake = flow.startQuickConnect()
        // Before the server approves the code, the secret is not approved.
        assertFalse(flow.isQuickConnectApproved(handshake.secret))
        assertTrue(server.authorizeQuickConnect(handshake.code, "bob"))
        assertTrue(flow.isQuickConnectApproved(handshake.secret))
        flow.completeQuickConnect(handshake.secret)
        // The stored connection belongs to bob, the user who approved the code.
        assertEquals(server.userId("bob")!!.replace("-", ""), s.prefs.connection()!!.userId.replace("-", ""))
    }

    @Test
    fun discoveryFindsTheServerOnThisMachine() = runBlocking {
        // A JVM-wide system property; it is set before discovery runs and is not reset afterwards.
        System.setProperty("calrolia.discovery.host", "127.0.0.1")
        val announcing = JellyfinStandIn.start(media, discoveryPort = 7359)
        try {
            // The discovered addresses are compared with trailing slashes removed; the list is
            // shown if none matches.
            val found = newSource().bundle.setupFlow.discoverServers()
            assertTrue(found.any { it.address.trimEnd('/') == announcing.baseUrl }, found.toString())
        } finally {
            announcing.close()
        }
    }

    @Test
    fun theChosenLibrariesAreSaved() = runBlocking {
        val s = newSource()
        s.bundle.setupFlow.selectServer(server.baseUrl)
        s.bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        val ids = s.bundle.catalog.libraries().take(2).map { it.id }.toSet()
        // The first two library ids are saved, and prefs must return the same set.
        s.setup.saveReachableLibraries(ids)
        assertEquals(ids, s.prefs.reachableLibraries())
        // A separate config directory holds no connection, so the saved state stays inside its own
        // directory.
        assertNull(openPrefs(Files.createTempDirectory("calrolia-other").toFile()).connection())
    }
}
