package com.calrolia.tv.player

/**
 * Turns the player's start/complete/cancel/fail callbacks for sidecar subtitle URLs into a
 * [SidecarSubtitleState], reported through [onState] whenever it changes. Several loads can be
 * in flight at once; a URL that has failed more than 30 times is reported as failed.
 */
class SubtitleLoadTracker(
    private val onState: (SidecarSubtitleState) -> Unit,
) {
    /**
     * Failure counts per URL. They survive across failures and are cleared only by completion or
     * cancel, so retries of one URL add up.
     */
    private val attempts = HashMap<String, Int>()
    private val inFlight = HashSet<String>()
    private var state = SidecarSubtitleState.IDLE

    fun started(url: String?) {
        if (!SubtitleSidecarPatience.isSidecarUrl(url)) return
        inFlight.add(url!!)
        publish(SidecarSubtitleState.PREPARING)
    }

    fun completed(url: String?) {
        if (!SubtitleSidecarPatience.isSidecarUrl(url)) return
        inFlight.remove(url)
        attempts.remove(url)
        publish(if (inFlight.isEmpty()) SidecarSubtitleState.IDLE else SidecarSubtitleState.PREPARING)
    }

    fun canceled(url: String?) {
        if (!SubtitleSidecarPatience.isSidecarUrl(url)) return
        inFlight.remove(url)
        attempts.remove(url)
        publish(if (inFlight.isEmpty()) SidecarSubtitleState.IDLE else SidecarSubtitleState.PREPARING)
    }

    fun failed(url: String?) {
        if (!SubtitleSidecarPatience.isSidecarUrl(url)) return
        inFlight.remove(url)
        // The 31st failure of a URL is the first one reported as FAILED. Failures up to 30 still
        // read as PREPARING.
        val n = (attempts[url!!] ?: 0) + 1
        attempts[url] = n
        publish(if (n > SubtitleSidecarPatience.RETRY_BUDGET) SidecarSubtitleState.FAILED else SidecarSubtitleState.PREPARING)
    }

    private fun publish(next: SidecarSubtitleState) {
        // Repeated states are dropped, so several loads starting together call onState once.
        if (state == next) return
        state = next
        onState(next)
    }
}
