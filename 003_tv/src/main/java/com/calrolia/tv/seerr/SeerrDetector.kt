package com.calrolia.tv.seerr

import com.calrolia.tv.data.ioDispatcher
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detects a Seerr-compatible service by probing candidate URLs and
 * fingerprinting via `/api/v1/status` (see [SeerrProbe]).
 *
 * Every probe carries a timeout and a total budget is enforced, so discovery
 * cannot hang indefinitely. Failure is always a clean "not detected" — the
 * loop continues with the next candidate and returns `null` when all are
 * exhausted.
 */
class SeerrDetector(
    private val probe: SeerrProbe,
    private val io: CoroutineDispatcher = ioDispatcher,
    private val perProbeTimeoutMs: Long = 2_000L,
    private val totalBudgetMs: Long = SEERR_TOTAL_BUDGET_MS,
) {

    /**
     * Walks [seerrCandidates] in order and returns the first
     * Seerr-compatible service found, or `null` if none responds within the
     * budget. Total time is capped at [totalBudgetMs].
     *
     * [isHomeNetworkUrl] is passed through to [seerrCandidates].
     */
    suspend fun detect(
        jellyfinBaseUrl: String?,
        isHomeNetworkUrl: (String) -> Boolean,
    ): SeerrService? = withContext(io) {
        val candidates = seerrCandidates(jellyfinBaseUrl, isHomeNetworkUrl)
        if (candidates.isEmpty()) return@withContext null
        // Expiry cancels the probe in flight and returns null; for example, 5000 ms fits two
        // timed-out 2000 ms probes.
        withTimeoutOrNull(totalBudgetMs) { firstSeerr(candidates) }
    }

    /**
     * The per-candidate loop behind [detect], without the total budget timeout.
     */
    internal suspend fun firstSeerr(
        candidates: List<String>,
    ): SeerrService? {
        // Candidate order is priority: the first one that passes the status check wins.
        for (base in candidates) {
            val statusBody = ask("$base/api/v1/status") ?: continue
            // A status reply that yields no version is not Seerr, so move on.
            val version = seerrVersionOrNull(statusBody) ?: continue
            // A failed settings probe does not reject the candidate; the identity is derived from
            // null.
            val settingsBody = ask("$base/api/v1/settings/public")
            val identity = seerrIdentity(settingsBody)
            return seerrService(base, version, identity)
        }
        return null
    }

    /**
     * A timeout gives null, which is handled like any other non-answer.
     */
    private suspend fun ask(url: String): String? =
        withTimeoutOrNull(perProbeTimeoutMs) { probe.get(url) }
}
