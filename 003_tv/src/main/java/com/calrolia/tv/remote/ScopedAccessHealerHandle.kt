package com.calrolia.tv.remote

/**
 * A mutable holder for a [ScopedAccessHealer], null until [bind] is called.
 */
class ScopedAccessHealerHandle {
    /**
     * Volatile so heal() on other threads sees a healer bound elsewhere.
     */
    @Volatile
    private var healer: ScopedAccessHealer? = null

    fun bind(healer: ScopedAccessHealer) {
        this.healer = healer
    }

    /** Forwards to the bound healer, or `false` if none is bound. */
    suspend fun heal(): Boolean = healer?.heal() ?: false
}
