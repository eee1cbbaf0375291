package com.calrolia.tv.player

/** The countdown a refusal's advertised seconds run down on. */
object ServerBusyWait {
    /**
     * Whole seconds still owed, counted from the instant of refusal. Only whole elapsed seconds are
     * subtracted, so a partly passed second still counts. Never negative.
     */
    fun secondsLeft(
        refusal: ServerBusy.Refusal,
        elapsedMs: Long,
    ): Int { if (elapsedMs <= 0L) return refusal.retryAfterSeconds
        // Integer division drops a partial second. For example, 30 seconds with 1500 ms elapsed
        // leaves 29. Non-positive elapsed time returned the full wait above, so the result never
        // exceeds it.
        val left = refusal.retryAfterSeconds - elapsedMs / 1000L
        // The result is clamped at zero, and it fits in an Int because it cannot exceed
        // retryAfterSeconds.
        return if (left <= 0L) 0 else left.toInt()
    }

    /**
     * Whether a retry is allowed: only once the wait has run out.
     */
    fun mayRetry(
        refusal: ServerBusy.Refusal,
        elapsedMs: Long,
    ): Boolean = secondsLeft(refusal, elapsedMs) == 0
}
