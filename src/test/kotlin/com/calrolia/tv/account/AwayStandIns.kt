package com.calrolia.tv.account

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.entitledBy
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.FunnelAddressRefresher
import com.calrolia.tv.remote.FunnelRefresh
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.jellyfin.sdk.Jellyfin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/** Marks the stand-in's account of [email] paid, as a real purchase would, or unpaid again, as a lapsed one. */
fun ControlPlaneStandIn.markPaidForTest(email: String, paid: Boolean = true) = synchronized(this) {
    account(email).entitledSince = if (paid) Instant.now() else null
}

/** The Jellyfin and control-plane stand-ins for one test class, and PCs joined to them as the program joins them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AwayStandIns {
    val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    lateinit var server: JellyfinStandIn
    lateinit var cp: ControlPlaneStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media); cp = ControlPlaneStandIn.start(log = {}) }
    @AfterAll fun stop() { server.close(); cp.close() }

    fun accountStore(dir: File) = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })

    /** A PC with a fresh config folder, its away access entitled as its own account store says. */
    suspend fun pc(): Pc {
        val dir = Files.createTempDirectory("calrolia-config").toFile()
        val prefs = openPrefs(dir)
        return Pc(dir, accountStore(dir), prefs, calroliaJellyfin(prefs), ControlPlaneClient(cp.baseUrl))
    }

    /** A paid owner's PC (paid by the test), connected, with films reachable away from home (which creates the scoped user). */
    suspend fun paidOwner(email: String): Pc = pc().apply {
        signIn(cp, email)
        cp.markPaidForTest(email)
        account.refresh()
        connect(server)
        setup.saveReachableLibraries(setOf(bundle.catalog.libraries().first { it.name == "films" }.id))
    }

    class Pc(val dir: File, val store: AccountStore, val prefs: AppPrefs, val jellyfin: Jellyfin, val control: ControlPlaneClient) {
        val account = CalroliaAccount(control, store, "PC")
        val classifier = TransportClassifier()
        // As the program joins it: a funnel address that stops answering is refreshed from the account's paired row.
        val provider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled = entitledBy(store),
            refreshFunnelAddress = { FunnelAddressRefresher(control, store, prefs, setup::saveVerifiedRemoteAccess).refresh() is FunnelRefresh.Repaired })
        val scope = LibraryScopeRepository(provider)
        val setup: SetupController = SetupController(jellyfin, prefs, scope)
        val bundle: MediaSourceBundle = jellyfinMediaSource(provider, setup, classifier)

        /** Signs this PC in to the Calrolia account [email] with the code the stand-in "sent". */
        suspend fun signIn(cp: ControlPlaneStandIn, email: String) {
            account.requestCode(email)
            account.verify(email, cp.sentCode(email)!!)
        }

        /** Connects to [server] as alice, the way setup does. */
        suspend fun connect(server: JellyfinStandIn) {
            bundle.setupFlow.selectServer(server.baseUrl)
            bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        }
    }
}
