package com.calrolia.tv.remote

import com.calrolia.stubs.companion.CompanionStandIn
import com.calrolia.tv.account.AwayStandIns
import com.calrolia.tv.probeHome
import com.calrolia.tv.setup.AnywhereState
import com.calrolia.tv.setup.NasClaimResult
import com.calrolia.tv.setup.OkHttpCompanionLan
import com.calrolia.tv.setup.ServerAdminCredential
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The sidecar publishes the server, this PC reports its scoped user's scope, and a device paired by code ends published and, on its next start, plays away. */
class PublishedPairingTest : AwayStandIns() {
    @Test
    fun aDevicePairedOnceTheSidecarPublishesPlaysAwayAsTheScopedUser() = runBlocking {
        val owner = paidOwner("published@example.com")
        CompanionStandIn.start(media, server.baseUrl, cp.baseUrl).use { companion ->
            // The wizard's claim, with the owner's sign-in and the account's setup code, then the two Tailscale links.
            val lan = OkHttpCompanionLan()
            val state = AnywhereState().apply { started = true; pasted = true; status = lan.status(companion.baseUrl) }
            state.admin = owner.prefs.connection()!!.let { ServerAdminCredential(it.userId, it.accessToken) }
            assertIs<NasClaimResult.Claimed>(state.claim(lan, companion.baseUrl, server.baseUrl) { mintCompanionClaimCode(owner.control, owner.store) })
            URI(state.status!!.loginUrl!!).toURL().readBytes()
            URI(lan.status(companion.baseUrl, state.claimToken)!!.funnelEnableUrl!!).toURL().readBytes()
        }
        val pairing = AccountPairing(owner.control, owner.store, owner.prefs, PairingRedeemer(owner.control, owner.store, owner.prefs, { _, _, _ -> false }), "PC",
            mintScoped = owner.scope::mintScopedAccessToken)
        val code = assertIs<PairCode.Made>(pairing.createCode()).code

        val device = pc()
        val redeemed = PairingRedeemer(device.control, device.store, device.prefs, device.setup::saveVerifiedRemoteAccess).redeem(code, "Laptop", "windows")
        assertEquals(PairingRedeemed.Paired(server.baseUrl, entitled = true), redeemed)
        probeHome(device.prefs, device.classifier) // paired only, with no home connection: away
        val film = server.itemId("films/Night Tram (2015)/Night Tram (2015).mp4")!!
        val t = device.bundle.playback.resolve(film)!!
        device.bundle.playback.reportStopped(t, t.runtimeMs * 95 / 100)
        assertTrue(server.userData("Calrolia Remote", film).played)
    }
}
