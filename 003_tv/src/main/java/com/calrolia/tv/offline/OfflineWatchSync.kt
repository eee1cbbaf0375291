package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState
import java.util.concurrent.CancellationException

/**
 * Settles offline watch reports with the server.
 *
 * A pass reads the server's state for every pending or downloaded title, lets
 * [OfflineWatchLog.plan] decide what goes to the server and what comes back, writes the server
 * side, applies the local side, and then settles the reports with the set of titles the server
 * acknowledged.
 */
class OfflineWatchSync(
    private val downloads: DownloadManager,
    private val gateway: OfflineWatchGateway,
    private val log: (String) -> Unit = {},
) {
    /**
     * Settle every pending report the server will accept.
     */
    suspend fun flush(): OfflineSyncOutcome {
        val pending = downloads.pendingReports()
        val held = downloads.catalog().items.filterValues { it.state == DownloadState.COMPLETE }.keys
        // This is a set union, so a title that is both pending and downloaded is read only once.
        val subjects = pending.keys + held
        if (subjects.isEmpty()) return OfflineSyncOutcome.NothingPending

        val server = try {
            gateway.read(subjects)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            return OfflineSyncOutcome.Unreachable(t.message ?: "Could not reach your server.")
        }

        // A server that answered for none of the titles counts as unreachable.
        if (server.isEmpty()) {
            return OfflineSyncOutcome.Unreachable("Your server did not answer for any of these.")
        }

        // Titles without a pending report start from an empty watch state.
        val records = subjects.associateWith { pending[it] ?: OfflineWatchRecord(WatchState()) }

        // A title the server answered null for is left out, as if it had not answered for it.
        val plan = OfflineWatchLog.plan(records, buildMap { server.forEach { (id, state) -> if (state != null) put(id, state) } })

        val written = mutableSetOf<String>()
        for ((itemId, state) in plan.serverWrites) {
            // A write that returns false is left out of written. A write that throws is not caught
            // here, and ends the pass before any local updates apply.
            if (gateway.write(itemId, state)) written += itemId
        }

        downloads.applyServerState(plan.localUpdates)
        downloads.settleReports(plan, written)

        if (written.isNotEmpty() || plan.localUpdates.isNotEmpty()) {
            log("watch history settled: ${written.size} sent to your server, ${plan.localUpdates.size} taken from it")
        }
        // Counts planned writes the server refused: three planned with two returning true gives 1.
        return OfflineSyncOutcome.Settled(
            written.size,
            plan.localUpdates.size,
            plan.serverWrites.keys.count { it !in written },
        )
    }
}
