package com.calrolia.tv.account

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.PairingRedeemed
import com.calrolia.tv.remote.PairingRedeemer
import com.calrolia.tv.remote.SessionOrigin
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

/** A pairing code made on the owner's device is redeemed once by a second device. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PairingTest {
    private lateinit var cp: ControlPlaneStandIn

    @BeforeAll fun start() { cp = ControlPlaneStandIn.start(log = {}) }
    @AfterAll fun stop() { cp.close() }

    private fun store(dir: File) = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })

    @Test
    fun aPairCodeSignsInASecondDeviceOnceAndNeverDeletesTheAccountThere() = runBlocking {
        val control = ControlPlaneClient(cp.baseUrl)
        val ownerStore = store(Files.createTempDirectory("owner").toFile())
        val owner = CalroliaAccount(control, ownerStore, "PC")
        owner.requestCode("home@example.com")
        owner.verify("home@example.com", cp.sentCode("home@example.com")!!)
        val token = ownerStore.sessionToken()!!
        val home = assertIs<CpResult.Ok<com.calrolia.tv.remote.HomeServerRef>>(
            control.registerHomeServer(token, "Home PC", "http://192.168.1.20:8096", "jf-1", "jellyfin")).value
        val code = assertIs<CpResult.Ok<com.calrolia.tv.remote.PairingCodeResult>>(control.mintPairing(token, home.homeServerId)).value.code
        assertTrue(Regex("PAIR-[A-Z0-9]{6}").matches(code))

        val dir = Files.createTempDirectory("second").toFile()
        val secondStore = store(dir)
        val redeemer = PairingRedeemer(control, secondStore, openPrefs(dir), saveVerified = { _, _, _ -> true })
        // Typed loosely, as a person would: lower case, spaces, an en dash.
        val typed = " pair–" + code.removePrefix("PAIR-").lowercase().chunked(3).joinToString(" ")
        assertEquals(PairingRedeemed.SignedInNotPublishing(entitled = false), redeemer.redeem(typed, "Laptop", "windows"))
        val state = secondStore.state.first()
        assertEquals("home@example.com", state.email)
        assertEquals(SessionOrigin.PAIRING, state.origin)
        assertTrue(!state.offersAccountDeletion(holdsAwayBundle = false))
        assertEquals("code_used", assertIs<PairingRedeemed.Refused>(redeemer.redeem(code, "Tablet", "android")).code)
        assertEquals(PairingRedeemed.EmptyCode, redeemer.redeem(" PAIR- ", "Tablet", "android"))
    }
}
