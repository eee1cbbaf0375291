package com.calrolia.tv.account

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.DeviceList
import com.calrolia.tv.remote.RevokeOutcome
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Calrolia account page's jobs, through the program's client against the control-plane stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CalroliaAccountTest {
    private lateinit var cp: ControlPlaneStandIn

    @BeforeAll fun start() { cp = ControlPlaneStandIn.start(log = {}) }
    @AfterAll fun stop() { cp.close() }

    private fun device(label: String): CalroliaAccount {
        // A fresh directory per call keeps every device's DataStore file apart.
        val dir = Files.createTempDirectory("calrolia-account").toFile()
        val store = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })
        return CalroliaAccount(ControlPlaneClient(cp.baseUrl), store, label)
    }

    private fun signedIn(email: String, label: String): CalroliaAccount = runBlocking {
        device(label).also {
            assertNull(it.requestCode(email))
            assertNull(it.verify(email, cp.sentCode(email)!!))
        }
    }

    @Test
    fun signInWithTheEmailedCodeAndAWrongCodeIsRefused() = runBlocking {
        val pc = device("Living room PC")
        assertNull(pc.requestCode("ann@example.com"))
        val sent = cp.sentCode("ann@example.com")!!
        // Picks a code guaranteed to differ from the one sent.
        val wrong = if (sent == "111111") "222222" else "111111"
        assertNotNull(pc.verify("ann@example.com", wrong))
        // A refused code leaves the device signed out.
        assertFalse(pc.state.first().signedIn)
        assertNull(pc.verify("ann@example.com", sent))
        val state = pc.state.first()
        assertTrue(state.signedIn)
        assertEquals("ann@example.com", state.email)
        // A new account starts unpaid.
        assertFalse(state.entitled)
    }

    @Test
    fun devicesAreListedAnotherIsRemovedButNotThisOne() = runBlocking {
        val pc = signedIn("dev@example.com", "PC")
        val laptop = signedIn("dev@example.com", "Laptop")
        val rows = assertIs<DeviceList.Known>(pc.devices.list()).devices
        assertEquals(setOf("PC", "Laptop"), rows.map { it.deviceLabel }.toSet())
        val mine = rows.single { it.current }
        // A device cannot revoke its own session this way; the other session can be revoked.
        assertEquals(RevokeOutcome.CurrentDevice, pc.devices.revoke(mine.sessionId))
        assertEquals(RevokeOutcome.Revoked, pc.devices.revoke(rows.single { !it.current }.sessionId))
        // Once its session is revoked, the laptop's list is rejected and `refresh` reports a
        // problem and signs it out.
        assertEquals(DeviceList.SessionRejected, laptop.devices.list())
        assertNotNull(laptop.refresh())
        assertFalse(laptop.state.first().signedIn)
    }

    @Test
    fun unlockOpensTheCheckoutAndTheAccountStaysUnpaidUntilPaid() = runBlocking {
        val pc = signedIn("buyer@example.com", "PC")
        val opened = mutableListOf<String>()
        assertNull(pc.unlock { opened += it })
        assertTrue(opened.single() in cp.checkoutUrls())
        assertNull(pc.refresh())
        // Before payment, `refresh` succeeds but the account stays unentitled; `markPaidForTest`
        // then flips it on the next refresh.
        assertFalse(pc.state.first().entitled)
        cp.markPaidForTest("buyer@example.com")
        assertNull(pc.refresh())
        assertTrue(pc.state.first().entitled)
    }

    @Test
    fun signOutAndDeleteEndTheSession() = runBlocking {
        val a = signedIn("gone@example.com", "A")
        val b = signedIn("gone@example.com", "B")
        assertNull(a.signOut())
        assertFalse(a.state.first().signedIn)
        // After A signs out, only B's session remains.
        assertIs<DeviceList.Known>(b.devices.list()).devices.single()
        assertNull(b.deleteAccount())
        assertFalse(b.state.first().signedIn)
        // After deletion B is signed out, so `unlock` answers `SIGN_IN_FIRST` without calling the
        // opener.
        assertEquals(CalroliaAccount.SIGN_IN_FIRST, b.unlock { })
    }
}
