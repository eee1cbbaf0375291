package com.calrolia.tv.remote

import com.calrolia.tv.account.AwayStandIns
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A paired device whose home link moved to a new public address finds it through the account and plays on there. */
class MovedFunnelTest : AwayStandIns() {
    /** An address where nothing answers: a port that was free a moment ago. */
    private fun deadHost() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test
    fun aMovedFunnelHostIsTakenFromThePairedRowOnceItVerifiesAndPlayGoesOnThere() = runBlocking {
        val owner = paidOwner("moved@example.com")
        val pairing = AccountPairing(owner.control, owner.store, owner.prefs, PairingRedeemer(owner.control, owner.store, owner.prefs, { _, _, _ -> false }), "PC")
        val code = assertIs<PairCode.Made>(pairing.createCode()).code
        val device = pc()
        PairingRedeemer(device.control, device.store, device.prefs, device.setup::saveVerifiedRemoteAccess).redeem(code, "Laptop", "windows")
        // The device holds the scoped access it was paired with, at the address the link at home had then.
        val scoped = owner.prefs.scopedRemoteUser()!!
        val old = deadHost()
        device.setup.saveRemoteAccess(old, owner.scope.mintScopedAccessToken(scoped.password, "moved-test"), scoped.userId)
        device.classifier.forceRemote = true
        val film = server.itemId("films/Night Tram (2015)/Night Tram (2015).mp4")!!

        // The old address does not answer and the account publishes none yet: play fails, the bundle stays.
        assertFails { device.bundle.playback.resolve(film) }
        assertEquals(old, device.prefs.remoteAccess()!!.funnelHostname)

        // The link at home comes back at a new address and reports it; the device's next play finds it there.
        val homeServerId = assertIs<RemoteRequest.Known>(RemoteDesiredRequester(owner.control, owner.store, owner.prefs::serverId).load()).state.homeServerId
        assertIs<CpResult.Ok<Unit>>(owner.control.reportIngress(owner.store.sessionToken()!!, homeServerId, null, server.baseUrl))
        val t = device.bundle.playback.resolve(film)!!
        device.bundle.playback.reportStopped(t, t.runtimeMs * 95 / 100)
        assertTrue(server.userData("Calrolia Remote", film).played)
        assertEquals(server.baseUrl, device.prefs.remoteAccess()!!.funnelHostname)

        // A row naming an address that does not verify is never adopted: the working address stays.
        val refresher = FunnelAddressRefresher(device.control, device.store, device.prefs, device.setup::saveVerifiedRemoteAccess)
        assertEquals(FunnelRefresh.Unchanged, refresher.refresh())
        assertIs<CpResult.Ok<Unit>>(owner.control.reportIngress(owner.store.sessionToken()!!, homeServerId, null, deadHost()))
        assertEquals(FunnelRefresh.Unverified, refresher.refresh())
        assertEquals(server.baseUrl, device.prefs.remoteAccess()!!.funnelHostname)
    }
}
