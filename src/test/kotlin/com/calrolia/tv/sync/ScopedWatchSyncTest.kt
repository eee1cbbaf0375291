package com.calrolia.tv.sync

import com.calrolia.tv.account.AwayStandIns
import com.calrolia.tv.source.SyncOutcome
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The scoped remote user: a paid account away from home plays through it, and what it watched syncs to the owner. */
class ScopedWatchSyncTest : AwayStandIns() {
    @Test
    fun aPaidAccountAwayPlaysAsTheScopedUserAndItsWatchedStateSyncsToTheOwner() = runBlocking {
        // Choosing what travels creates the scoped user, limited to those libraries.
        val pc = paidOwner("paid@example.com")
        assertTrue(pc.store.state.first().entitled)
        val scoped = assertNotNull(pc.prefs.scopedRemoteUser())

        // Away from home the session is the scoped user's, and playing there marks it watched for that user only.
        pc.classifier.forceRemote = true
        assertEquals(scoped.userId.replace("-", ""), pc.provider.session().userId.toString().replace("-", ""))
        val film = server.itemId("films/Night Tram (2015)/Night Tram (2015).mp4")!!
        val t = pc.bundle.playback.resolve(film)!!
        pc.bundle.playback.reportStopped(t, t.runtimeMs * 95 / 100)
        assertTrue(server.userData("Calrolia Remote", film).played)
        assertFalse(server.userData("alice", film).played)

        val engine = WatchStateSyncEngine(pc.jellyfin, pc.prefs, pc.scope, WatchStateBaselineStore(File(pc.dir, "watch-sync.json")), this)
        assertTrue(engine.isConfigured())
        val first = assertIs<SyncOutcome.Synced>(engine.syncNow())
        assertEquals(1 to 0, first.ownerWrites to first.scopedWrites)
        assertTrue(server.userData("alice", film).played)
        assertNotNull(engine.lastSyncedAtMs.value)
        // Converged: the next pass writes nothing.
        val second = assertIs<SyncOutcome.Synced>(engine.syncNow())
        assertEquals(0 to 0, second.ownerWrites to second.scopedWrites)
    }
}
