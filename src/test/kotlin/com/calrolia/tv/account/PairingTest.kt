package com.calrolia.tv.account

import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountPairing
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.DeviceList
import com.calrolia.tv.remote.PairCode
import com.calrolia.tv.remote.PairingRedeemed
import com.calrolia.tv.remote.PairingRedeemer
import com.calrolia.tv.remote.SessionOrigin
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A pairing code made on the owner's PC, for the server it is connected to, is redeemed once by a second device. */
class PairingTest : AwayStandIns() {
    @Test
    fun aConnectedPcMakesACodeThatASecondDeviceRedeemsOnceAndNeverDeletesTheAccountThere() = runBlocking {
        val owner = pc()
        val pairing = AccountPairing(owner.control, owner.store, owner.prefs, PairingRedeemer(owner.control, owner.store, owner.prefs, { _, _, _ -> true }), "PC")
        // Not signed in, then signed in but not connected to a server: no code, and why.
        assertEquals(PairCode.Problem(CalroliaAccount.SIGN_IN_FIRST), pairing.createCode())
        owner.signIn(cp, "home@example.com")
        assertEquals(PairCode.Problem(AccountPairing.NO_HOME_SERVER), pairing.createCode())
        // Connected the way setup connects, the code names this PC's server.
        owner.connect(server)
        val made = assertIs<PairCode.Made>(pairing.createCode())
        assertTrue(Regex("PAIR-[A-Z0-9]{6}").matches(made.code))
        assertEquals(made.code, made.qrPayload.substringAfter("code="))

        val dir = Files.createTempDirectory("second").toFile()
        val secondStore = accountStore(dir)
        val redeemer = PairingRedeemer(owner.control, secondStore, openPrefs(dir), saveVerified = { _, _, _ -> true })
        // Typed loosely, as a person would: lower case, spaces, an en dash.
        val typed = " pair–" + made.code.removePrefix("PAIR-").lowercase().chunked(3).joinToString(" ")
        assertEquals(PairingRedeemed.SignedInNotPublishing(entitled = false), redeemer.redeem(typed, "Laptop", "windows"))
        val state = secondStore.state.first()
        assertEquals("home@example.com", state.email)
        assertEquals(SessionOrigin.PAIRING, state.origin)
        assertTrue(!state.offersAccountDeletion(holdsAwayBundle = false))
        assertEquals(2, assertIs<DeviceList.Known>(owner.account.devices.list()).devices.size)
        assertEquals("code_used", assertIs<PairingRedeemed.Refused>(redeemer.redeem(made.code, "Tablet", "android")).code)
        assertEquals(PairingRedeemed.EmptyCode, redeemer.redeem(" PAIR- ", "Tablet", "android"))
    }
}
