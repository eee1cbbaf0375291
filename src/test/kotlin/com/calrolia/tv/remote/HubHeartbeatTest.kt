package com.calrolia.tv.remote

import com.calrolia.tv.account.AwayStandIns
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The computer at home checks in, and a paired device whose scoped access is gone heals through it. */
class HubHeartbeatTest : AwayStandIns() {
    @Test
    fun theHubChecksInAndAnswersAPairedDevicesReissueWhichThenHeals() = runBlocking {
        val owner = paidOwner("hub@example.com")
        val pairing = AccountPairing(owner.control, owner.store, owner.prefs, PairingRedeemer(owner.control, owner.store, owner.prefs, { _, _, _ -> false }), "PC")
        val code = assertIs<PairCode.Made>(pairing.createCode()).code
        val status = RemoteDesiredRequester(owner.control, owner.store, owner.prefs::serverId)
        assertFalse(hubIsFresh(assertIs<RemoteRequest.Known>(status.load()).state.hubLastSeenAt, System.currentTimeMillis()))
        val hub = HubHeartbeat(owner.control, owner.store, owner.prefs, owner.scope::mintScopedAccessToken)
        assertNotNull(hub.beat())
        assertTrue(hubIsFresh(assertIs<RemoteRequest.Known>(status.load()).state.hubLastSeenAt, System.currentTimeMillis()))

        // A second device joins with the code; with no scoped access of its own it asks for one.
        val device = pc()
        val redeemed = PairingRedeemer(device.control, device.store, device.prefs, device.setup::saveVerifiedRemoteAccess).redeem(code, "Laptop", "windows")
        assertEquals(PairingRedeemed.SignedInNotPublishing(entitled = true), redeemed)
        val healer = ScopedAccessHealer(device.control, device.store, device.setup, device.prefs, pollAttempts = 3, pollDelayMs = 300)
        assertFalse(healer.heal())
        assertIs<HealState.Asked>(healer.state.value)
        // Once the link at home has published its address (the companion's report), the device's
        // next ask is answered by the hub's next check-in while it waits, and it heals.
        val token = owner.store.sessionToken()!!
        val homeServerId = assertIs<RemoteRequest.Known>(status.load()).state.homeServerId
        assertIs<CpResult.Ok<Unit>>(owner.control.reportIngress(token, homeServerId, null, server.baseUrl))
        launch { delay(100); hub.beat() }
        assertTrue(healer.heal())
        assertEquals(HealState.Healed, healer.state.value)
        device.classifier.forceRemote = true
        assertEquals(server.baseUrl, device.prefs.remoteAccess()!!.funnelHostname)
        // Away from home the device now plays as the household's scoped user.
        assertEquals(owner.prefs.scopedRemoteUser()!!.userId.replace("-", ""), device.provider.session().userId.toString().replace("-", ""))
    }
}
