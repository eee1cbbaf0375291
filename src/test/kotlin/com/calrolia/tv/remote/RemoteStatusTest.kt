package com.calrolia.tv.remote

import com.calrolia.tv.account.AwayStandIns
import com.calrolia.tv.account.markPaidForTest
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Watch from anywhere's status page: what it reads for the home server, and asking the computer at home to switch it on or off. */
class RemoteStatusTest : AwayStandIns() {
    @Test
    fun theStatusNamesTheHomeServerAndSwitchingItOnNeedsTheUnlock() = runBlocking {
        val pc = pc()
        val status = RemoteDesiredRequester(pc.control, pc.store, pc.prefs::serverId)
        assertEquals(RemoteRequest.SignedOut, status.load())
        pc.signIn(cp, "status@example.com")
        assertEquals(RemoteRequest.NoHomeServer, status.load())
        // The home server is registered once this PC, connected, makes a pairing code.
        pc.connect(server)
        assertIs<PairCode.Made>(AccountPairing(pc.control, pc.store, pc.prefs, PairingRedeemer(pc.control, pc.store, pc.prefs, { _, _, _ -> false }), "PC").createCode())
        val off = assertIs<RemoteRequest.Known>(status.load()).state
        assertEquals(DesiredIngress.Off, off.actual)
        assertTrue(remoteRequestLine(off, System.currentTimeMillis()).startsWith("OFF"))

        // Unpaid, the wish to switch it on is refused; paid (by the test), it waits for the computer at home.
        assertEquals(RemoteRequest.NotEntitled, status.request(DesiredIngress.Funnel))
        cp.markPaidForTest("status@example.com")
        val asked = assertIs<RemoteRequest.Known>(status.request(DesiredIngress.Funnel)).state
        assertTrue(asked.pending)
        assertTrue(remoteRequestLine(asked, System.currentTimeMillis()).startsWith("Waiting for"))
        assertEquals(DesiredIngress.Off, assertIs<RemoteRequest.Known>(status.request(DesiredIngress.Off)).state.desired)
    }

    @Test
    fun aLiveAddressWhoseHomeWentQuietIsProbedAndToldNotAnswering() = runBlocking {
        val owner = paidOwner("quiet@example.com")
        assertIs<PairCode.Made>(AccountPairing(owner.control, owner.store, owner.prefs, PairingRedeemer(owner.control, owner.store, owner.prefs, { _, _, _ -> false }), "PC").createCode())
        val status = RemoteDesiredRequester(owner.control, owner.store, owner.prefs::serverId)
        // Published at a public host where nothing answers, and no check-in from the computer at home since.
        val host = "127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
        val id = assertIs<RemoteRequest.Known>(status.load()).state.homeServerId
        assertIs<CpResult.Ok<Unit>>(owner.control.reportIngress(owner.store.sessionToken()!!, id, null, host))
        val live = assertIs<RemoteRequest.Known>(status.load()).state
        assertTrue(live.live && !hubIsFresh(live.hubLastSeenAt, System.currentTimeMillis()))
        assertTrue("isn't answering" in remoteRequestLine(live, System.currentTimeMillis(), addressAnswers = FunnelProbe.answers(live.funnelHostname)))
    }
}
