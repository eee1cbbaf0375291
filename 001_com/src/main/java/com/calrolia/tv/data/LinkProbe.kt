package com.calrolia.tv.data

/**
 * Measuring the link on an outside address.
 *
 * This is pure and holds every rule about trusting a reading, so the transport in
 * [HttpLinkProber] only has to fetch bytes and time them.
 */
object LinkProbe {

    /** Bytes requested by one probe. */
    const val PROBE_BYTES: Long = 2L * 1024 * 1024

    /** Fewer bytes than this give no trusted figure. */
    const val MIN_TRUSTED_BYTES: Long = 192L * 1024

    /**
     * Once this much transfer time is spent the partial figure is accepted rather than
     * waited for. This bounds a crawling sender too slow to trip a per-call timeout.
     */
    const val TRANSFER_BUDGET_MS: Long = 4_000L

    /**
     * Wall-clock for the WHOLE probe regardless of where the time goes - connect and
     * handshake included.
     */
    const val HARD_DEADLINE_MS: Long = 6_000L

    /** A transfer shorter than this is only trusted when it delivered all [PROBE_BYTES]. */
    const val MIN_TRANSFER_MS: Long = 1_000L

    /**
     * The range end is inclusive, so subtracting one requests exactly PROBE_BYTES.
     */
    val RANGE_HEADER_VALUE: String = "bytes=0-${PROBE_BYTES - 1}"

    /**
     * Null means "no trustworthy figure", which is a different statement than "slow".
     */
    fun throughputBps(reading: LinkReading): Long? {
        if (reading.bytes < MIN_TRUSTED_BYTES) return null
        // A partial read under one second is too short to trust; a complete probe is trusted at
        // any duration.
        if (reading.bytes < PROBE_BYTES && reading.transferMs < MIN_TRANSFER_MS) return null
        // 2_097_152 bytes in 2_000 ms gives 2_097_152 * 8 * 1000 / 2000 = 8_388_608 bps.
        return reading.bytes * 8 * 1000 / maxOf(reading.transferMs, 1L)
    }

    fun capFor(reading: LinkReading?): Long? {
        // No reading and an untrusted reading both give no cap.
        val bps = reading?.let(::throughputBps) ?: return null
        return RemoteRungs.fromThroughput(bps)
    }
}
