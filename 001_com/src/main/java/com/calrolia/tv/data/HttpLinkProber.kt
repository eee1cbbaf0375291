package com.calrolia.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * The single network edge of the away-network measurement.
 *
 * Deliberately dumb: it fetches the leading bytes of the given URL, timestamps them, and
 * hands the numbers to [LinkProbe], which holds every pass/fail rule.
 *
 * Two layers of time defence:
 *   1. connect/read timeouts bound a rude failure;
 *   2. the caller waits at most [hardDeadlineMs] for the transfer thread, and a separate
 *      thread then disconnects the socket, because the read timeout applies to EACH blocking
 *      call, so a sender trickling bytes slowly never trips it.
 */
class HttpLinkProber(
    private val nowNanos: () -> Long = { System.nanoTime() },
    private val hardDeadlineMs: Long = LinkProbe.HARD_DEADLINE_MS,
    private val transferBudgetMs: Long = LinkProbe.TRANSFER_BUDGET_MS,
    private val log: (String) -> Unit = ::println,
) : LinkProber {

    // The transfer blocks, so it runs on the IO dispatcher rather than the caller's thread.
    override suspend fun probe(url: String, headers: Map<String, String>): LinkReading? =
        withContext(Dispatchers.IO) { probeBlocking(url, headers) }

    /**
     * Runs the transfer on its own daemon thread and waits at most [hardDeadlineMs] for it.
     * When the deadline passes, the partial figure is kept and a separate daemon thread
     * disconnects the stalled transfer, so the caller never waits longer than the deadline.
     */
    fun probeBlocking(url: String, headers: Map<String, String>): LinkReading? {
        val work = Work(url, headers)
        val thread = Thread(work, "calrolia-link-probe").apply { isDaemon = true }
        thread.start()
        // Returns early when the worker finishes, so a fast probe does not wait out the deadline.
        thread.join(hardDeadlineMs)
        // A worker still alive has not set its result, so only its partial counters are usable.
        val expired = thread.isAlive
        // Partial is null when the transfer never started, so an expired probe before the first
        // byte reports no reading.
        val result = if (expired) work.partial() else work.result()
        if (expired) {
            // Disconnecting may itself block, so it runs on its own thread.
            Thread({ work.abort() }, "calrolia-link-probe-watchdog").apply { isDaemon = true }.start()
        }
        log(describe(result, expired))
        return result
    }

    private fun describe(result: LinkReading?, expired: Boolean): String {
        val bps = result?.let(LinkProbe::throughputBps)
        val outcome = when {
            result == null && expired -> "no first byte within ${hardDeadlineMs} ms"
            result == null -> "no answer"
            else -> "${result.bytes} B in ${result.transferMs} ms" +
                (if (result.budgetSpent) " (transfer budget spent)" else "") +
                (if (expired) " (cut at ${hardDeadlineMs} ms)" else "")
        }
        return if (bps != null) {
            "[away] probe: $outcome = ${bps / 1000} kbps"
        } else {
            "[away] probe: $outcome - no trusted reading, so Auto starts at " +
                "${RemoteRungs.label(4_000_000L)} and will not probe this network again " +
                "for 10 minutes"
        }
    }

    /** Everything the transfer owns, in one place the watchdog thread can also reach. */
    private inner class Work(
        private val url: String,
        private val headers: Map<String, String>,
    ) : Runnable {

        @Volatile private var conn: HttpURLConnection? = null
        @Volatile private var transferStartedNanos: Long = 0L
        @Volatile private var bytesSoFar: Long = 0L
        @Volatile private var finished: LinkReading? = null

        fun result(): LinkReading? = finished

        override fun run() {
            try {
                val connection = URL(url).openConnection() as? HttpURLConnection ?: return
                conn = connection
                // A redirect status falls outside 200..299 and yields no reading rather than a
                // second hop.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                // Each timeout alone may allow the full deadline; the join above is what bounds
                // the total.
                connection.connectTimeout = hardDeadlineMs.toInt()
                connection.readTimeout = hardDeadlineMs.toInt()
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // If the server ignores the range and sends the whole body, the read loop still
                // stops at PROBE_BYTES.
                connection.setRequestProperty("Range", LinkProbe.RANGE_HEADER_VALUE)
                // A compressed body would make bytes-on-wire lie about how long this took.
                connection.setRequestProperty("Accept-Encoding", "identity")

                val status = connection.responseCode
                if (status !in 200..299) return

                // Timing starts after the status arrives, so connect and header time never count
                // against throughput.
                val start = nowNanos()
                // A nonzero start is what lets partial() report a figure.
                transferStartedNanos = start
                var overBudget = false
                connection.inputStream.use { input ->
                    val buffer = ByteArray(READ_CHUNK)
                    while (bytesSoFar < LinkProbe.PROBE_BYTES) {
                        // Never asks past the remaining bytes, so bytesSoFar stops exactly at
                        // PROBE_BYTES.
                        val toRead = minOf(buffer.size.toLong(), LinkProbe.PROBE_BYTES - bytesSoFar)
                            .toInt()
                        val n = input.read(buffer, 0, toRead)
                        if (n < 0) break
                        bytesSoFar += n
                        // Wall-clock backstop against a crawl that still flows: once the budget
                        // is spent the current figure is taken instead of waiting longer.
                        if (msSince(start) >= transferBudgetMs) {
                            // A read that reaches PROBE_BYTES exactly as the budget expires is not
                            // marked as spent.
                            overBudget = bytesSoFar < LinkProbe.PROBE_BYTES
                            break
                        }
                    }
                }
                finished = LinkReading(
                    bytes = bytesSoFar,
                    transferMs = maxOf(msSince(start), 1L),
                    budgetSpent = overBudget,
                )
            } catch (_: Throwable) {
                // A disconnect from the watchdog lands here too; by then the caller has already
                // taken the partial figure.
                finished = null
            } finally {
                // Runs on every path, including early returns, so the socket is always released.
                runCatching { conn?.disconnect() }
            }
        }

        /** Tear the socket down (keeping the partial figure) so a stalled worker can die. */
        fun abort() {
            runCatching { conn?.disconnect() }
        }

        fun partial(): LinkReading? {
            val start = transferStartedNanos
            if (start == 0L) return null
            return LinkReading(bytes = bytesSoFar, transferMs = maxOf(msSince(start), 1L))
        }
    }

    // Integer division truncates: 1_999_999 ns counts as 1 ms.
    private fun msSince(startNanos: Long): Long = (nowNanos() - startNanos) / 1_000_000L

    private companion object {
        const val READ_CHUNK = 64 * 1024
    }
}
