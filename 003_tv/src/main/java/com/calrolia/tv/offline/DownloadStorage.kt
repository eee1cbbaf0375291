package com.calrolia.tv.offline

object DownloadStorage {

    /**
     * Free space left on the device by default: 2 GiB. Admission walks evictionOrder
     * when it cannot fit a new download and eviction is allowed.
     */
    const val DEFAULT_RESERVE_BYTES: Long = 2L * 1024 * 1024 * 1024L

    // Free space left on the device for desktop downloads: 10 GiB.
    const val DESKTOP_RESERVE_BYTES: Long = 10L * 1024 * 1024 * 1024L

    /**
     * Result of asking whether a new download fits.
     */
    sealed interface Admission {
        data object Allowed : Admission

        // Order follows DownloadStorage.evictionOrder (watched first, oldest first).
        data class AllowedAfterEvicting(val itemIds: List<String>) : Admission

        data class Refused(val message: String) : Admission
    }

    /**
     * One completed, on-disk download as a cleanup candidate.
     */
    data class EvictionCandidate(
        val itemId: String,
        val bytes: Long,
        val watched: Boolean,
        val completedAtMs: Long,
        // Optional series context for the download.
        val seriesName: String? = null,
        val seasonNumber: Int? = null,
        val episodeNumber: Int? = null,
    )

    /**
     * Decides, without destructive action, whether work totalling [needBytes] fits in
     * [account].
     *
     * When [mayEvict] is true, [candidates] are taken in [evictionOrder] until enough
     * room would be freed, instead of refusing.
     */
    fun admit(
        needBytes: Long,
        account: StorageAccount,
        candidates: List<EvictionCandidate> = emptyList(),
        mayEvict: Boolean = false,
    ): Admission {
        /**
         * With a 5 GiB budget, 4 GiB used, 2.5 GiB free and a 2 GiB reserve, this is min(1 GiB,
         * 0.5 GiB), which is 0.5 GiB.
         */
        val remaining = account.remainingBytes
        if (needBytes <= 0L) {
            // A zero or negative need is still refused when no room at all is left.
            return if (remaining > 0L) Admission.Allowed else Admission.Refused(refusalFor(account))
        }
        /**
         * A need exactly equal to the remaining room fits.
         */
        if (needBytes <= remaining) return Admission.Allowed
        if (!mayEvict) return Admission.Refused(refusalFor(account))
        // Eviction is allowed, walk in eviction order.
        var freed = 0L
        val willEvict = mutableListOf<String>()
        for (cand in evictionOrder(candidates)) {
            // Checked before taking each candidate, so the walk stops at the first point where
            // enough room would be free. With 1 GiB remaining, a 3 GiB need, and candidates of
            // 1.5, 1 and 2 GiB in order, the first two are taken (3.5 GiB in total) and the third
            // is kept.
            if (freed + remaining >= needBytes) break
            freed += cand.bytes
            willEvict.add(cand.itemId)
        }
        /**
         * If every candidate together still falls short, the collected ids are dropped and the
         * download is refused.
         */
        return if (freed + remaining >= needBytes) Admission.AllowedAfterEvicting(willEvict)
        else Admission.Refused(refusalFor(account))
    }

    /**
     * @param completedBytes sum of every finished download's on-disk size
     * @param inFlightBytes  sum over every still-running download
     * @param deviceFreeBytes free space on the storage the downloads write to
     * @param budgetBytes user-chosen total downloads allowance, `null` means "no limit,
     *   only the device matters"
     * @param reserveBytes space the cap refuses to encroach on
     */
    data class StorageAccount(
        val completedBytes: Long,
        val inFlightBytes: Long = 0L,
        val deviceFreeBytes: Long,
        val budgetBytes: Long? = null,
        val reserveBytes: Long = DEFAULT_RESERVE_BYTES,
    ) {
        /**
         * Running downloads count against both the allowance and the budget room.
         */
        val usedBytes: Long get() = completedBytes + inFlightBytes

        /**
         * Room left under the user's chosen allowance, `null` when no allowance is set
         * (clamped to zero so an over-budget library reports no room rather than a
         * negative byte count)
         */
        val budgetRemainingBytes: Long? get() = budgetBytes?.let { (it - usedBytes).coerceAtLeast(0L) }

        /** Room left before the device reserve is touched */
        val deviceRemainingBytes: Long get() = (deviceFreeBytes - reserveBytes).coerceAtLeast(0L)

        /** The binding constraint: whichever of the allowance and the device leaves less */
        val remainingBytes: Long get() = budgetRemainingBytes?.let { minOf(it, deviceRemainingBytes) } ?: deviceRemainingBytes
    }

    // Watched first, then oldest, then by item id.
    fun evictionOrder(candidates: List<EvictionCandidate>): List<EvictionCandidate> =
        candidates.sortedWith(
            compareByDescending<EvictionCandidate> { it.watched }
                .thenBy { it.completedAtMs }
                .thenBy { it.itemId }
        )

    // How much of [account] a set of started transfers may still claim.
    fun ceilingFor(account: StorageAccount, admittedBytes: Long): TransferCeiling =
        TransferCeiling(
            allowanceBytes = maxOf(admittedBytes, account.remainingBytes),
            reserveBytes = account.reserveBytes,
            budgetBound = account.budgetRemainingBytes?.let { it <= account.deviceRemainingBytes } == true,
        )

    /** The ceiling under which a set of transfers stays admissible. See [breachedBy]. */
    data class TransferCeiling(
        val allowanceBytes: Long,
        val reserveBytes: Long,
        val budgetBound: Boolean,
    ) {
        /**
         * The refusal message when [addedBytes] exceeds [allowanceBytes], or when the
         * [deviceFreeBytes] the OS now reports has fallen to the reserve. Null while the
         * whole set stays admissible.
         */
        fun breachedBy(addedBytes: Long, deviceFreeBytes: Long?): String? = when {
            // The allowance check runs first, so a breach of it is reported as budget or device by
            // budgetBound. A breach is reported only when the added bytes strictly exceed the
            // allowance.
            addedBytes > allowanceBytes -> if (budgetBound) BUDGET_REFUSAL else DEVICE_REFUSAL
            // A null reading skips this check. A reading exactly at the reserve counts as a
            // breach.
            deviceFreeBytes != null && deviceFreeBytes <= reserveBytes -> DEVICE_REFUSAL
            else -> null
        }
    }

    /**
     * When the allowance room equals the device room, the budget message wins. ceilingFor uses the
     * same rule for budgetBound.
     */
    private fun refusalFor(account: StorageAccount): String = if (account.budgetRemainingBytes?.let { it <= account.deviceRemainingBytes } == true) BUDGET_REFUSAL else DEVICE_REFUSAL

    // The two refusal messages.
    const val BUDGET_REFUSAL =
        "Your downloads have reached the storage limit you set. Remove a download, or raise the limit in Settings."
    const val DEVICE_REFUSAL =
        "This device is running out of space. Remove a download or free up some space, then try again."
}
