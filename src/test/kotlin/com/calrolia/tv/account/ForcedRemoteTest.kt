package com.calrolia.tv.account

import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.RemoteNotUnlockedException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Forced away from home, an unpaid account is told that watching away needs the unlock. */
class ForcedRemoteTest : AwayStandIns() {
    @Test
    fun anUnpaidAccountForcedRemoteIsToldItNeedsTheUnlock() = runBlocking {
        val pc = pc()
        pc.signIn(cp, "away@example.com")
        pc.connect(server)
        assertTrue(pc.bundle.catalog.libraries().isNotEmpty())
        pc.classifier.forceRemote = true
        val e = assertFailsWith<RemoteNotUnlockedException> { pc.provider.session() }
        // Home shows the backend's own words for the failed load.
        assertTrue("one-time unlock" in pc.bundle.sessionProvider.connectionErrorMessage(e, ErrorRecovery.ReconnectRow))
    }
}
