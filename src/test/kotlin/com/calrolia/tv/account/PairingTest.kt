package com.calrolia.tv.account

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountPairing
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.DeviceList
import com.calrolia.tv.remote.PairCode
import com.calrolia.tv.remote.PairingRedeemed
import com.calrolia.tv.remote.PairingRedeemer
import com.calrolia.tv.remote.SessionOrigin
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A pairing code made on the owner's PC, for the server it is connected to, is redeemed once by a second device. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PairingTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn
    private lateinit var cp: ControlPlaneStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media); cp = ControlPlaneStandIn.start(log = {}) }
    @AfterAll fun stop() { server.close(); cp.close() }

    private fun store(dir: File) = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })

    @Test
    fun aConnectedPcMakesACodeThatASecondDeviceRedeemsOnceAndNeverDeletesTheAccountThere() = runBlocking {
        val control = ControlPlaneClient(cp.baseUrl)
        val ownerDir = Files.createTempDirectory("owner").toFile()
        val ownerStore = store(ownerDir)
        val ownerPrefs = openPrefs(ownerDir)
        val owner = CalroliaAccount(control, ownerStore, "PC")
        val pairing = AccountPairing(control, ownerStore, ownerPrefs, PairingRedeemer(control, ownerStore, ownerPrefs, { _, _, _ -> true }), "PC")
        // Not signed in, then signed in but not connected to a server: no code, and why.
        assertEquals(PairCode.Problem(CalroliaAccount.SIGN_IN_FIRST), pairing.createCode())
        owner.requestCode("home@example.com")
        owner.verify("home@example.com", cp.sentCode("home@example.com")!!)
        assertEquals(PairCode.Problem(AccountPairing.NO_HOME_SERVER), pairing.createCode())
        // Connected the way setup connects, the code names this PC's server.
        val jellyfin = calroliaJellyfin(ownerPrefs)
        val classifier = TransportClassifier()
        val provider = JellyfinClientProvider(jellyfin, ownerPrefs, classifier)
        val flow = jellyfinMediaSource(provider, SetupController(jellyfin, ownerPrefs, LibraryScopeRepository(provider)), classifier).setupFlow
        flow.selectServer(server.baseUrl)
        flow.signInWithPassword("alice", "alice-pass")
        val made = assertIs<PairCode.Made>(pairing.createCode())
        assertTrue(Regex("PAIR-[A-Z0-9]{6}").matches(made.code))
        assertEquals(made.code, made.qrPayload.substringAfter("code="))

        val dir = Files.createTempDirectory("second").toFile()
        val secondStore = store(dir)
        val redeemer = PairingRedeemer(control, secondStore, openPrefs(dir), saveVerified = { _, _, _ -> true })
        // Typed loosely, as a person would: lower case, spaces, an en dash.
        val typed = " pair–" + made.code.removePrefix("PAIR-").lowercase().chunked(3).joinToString(" ")
        assertEquals(PairingRedeemed.SignedInNotPublishing(entitled = false), redeemer.redeem(typed, "Laptop", "windows"))
        val state = secondStore.state.first()
        assertEquals("home@example.com", state.email)
        assertEquals(SessionOrigin.PAIRING, state.origin)
        assertTrue(!state.offersAccountDeletion(holdsAwayBundle = false))
        assertEquals(2, assertIs<DeviceList.Known>(owner.devices.list()).devices.size)
        assertEquals("code_used", assertIs<PairingRedeemed.Refused>(redeemer.redeem(made.code, "Tablet", "android")).code)
        assertEquals(PairingRedeemed.EmptyCode, redeemer.redeem(" PAIR- ", "Tablet", "android"))
    }
}
