package com.calrolia.tv.setup

import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileRow
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gathers the facts the first-launch welcome decides on.
 *
 * Bounded by [budgetMs] overall and fail-open per fact: a probe that throws
 * yields `null` for that fact. If the budget runs out, the facts carry only the
 * backend kind.
 */
suspend fun gatherJoinFacts(
    flow: SetupFlow,
    wireProductName: String?,
    memory: SetupMemory?,
    household: ProfileFlow?,
    budgetMs: Long = FirstOwnerRule.CHECK_BUDGET_MS,
): JoinFacts {
    val kind = flow.backendKind
    // Returned when the budget expires, so a timeout keeps only the backend kind and reports not
    // Calrolia and not migrated.
    val empty = JoinFacts(kind, null, false, null, false, null)
    return withTimeoutOrNull(budgetMs) {
        // Fall back to the product name remembered from the last connection.
        val product = wireProductName
            ?: runCatching { memory?.connectedProductName() }.getOrNull()
        val calrolia = ServerAutoDetect.isCalroliaServer(product)
        // A failed ownership probe gives null, which skips the away check below just as a
        // non-owner does.
        val owner = runCatching { flow.isServerOwner() }.getOrNull()

        var away: Boolean? = null
        var migratedAnswered = false
        var profileCount: Int? = null
        if (kind == BackendKind.JELLYFIN && !calrolia && owner == true) {
            // An existing away identity marks a second device; the migration
            // answer only matters when it is known to be absent.
            away = runCatching { flow.awayIdentityExists() }.getOrNull()
            if (away == false) {
                // A missing memory or a throwing read counts as unanswered.
                migratedAnswered = runCatching { memory?.migrationOfferAnswered() }
                    .getOrNull() == true
            }
        }
        if (kind == BackendKind.JELLYFIN && calrolia && household != null) {
            // Count the household's person profiles after a fresh refresh.
            profileCount = runCatching {
                household.refresh()
                household.rows.count { it is ProfileRow.Person }
            }.getOrNull()
        }
        JoinFacts(kind, owner, calrolia, away, migratedAnswered, profileCount)
    } ?: empty
}
