package com.calrolia.tv.account

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.entitledBy
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.RemoteNotUnlockedException
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.connectionErrorMessage
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Forced away from home, an unpaid account is told that watching away needs the unlock. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ForcedRemoteTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn
    private lateinit var cp: ControlPlaneStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media); cp = ControlPlaneStandIn.start(log = {}) }
    @AfterAll fun stop() { server.close(); cp.close() }

    @Test
    fun anUnpaidAccountForcedRemoteIsToldItNeedsTheUnlock() = runBlocking {
        val dir = Files.createTempDirectory("calrolia-config").toFile()
        val store = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })
        val account = CalroliaAccount(ControlPlaneClient(cp.baseUrl), store, "PC")
        account.requestCode("away@example.com")
        account.verify("away@example.com", cp.sentCode("away@example.com")!!)
        val prefs = openPrefs(dir)
        val jellyfin = calroliaJellyfin(prefs)
        val classifier = TransportClassifier()
        val provider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled = entitledBy(store))
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        val bundle = jellyfinMediaSource(provider, setup, classifier)
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        assertTrue(bundle.catalog.libraries().isNotEmpty())
        classifier.forceRemote = true
        val e = assertFailsWith<RemoteNotUnlockedException> { provider.session() }
        assertTrue("one-time unlock" in connectionErrorMessage(e, ErrorRecovery.entries.first()))
    }
}
