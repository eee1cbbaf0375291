package com.calrolia.tv.data

/**
 * Decides whether playback runs on the LAN or remotely and, for a remote
 * request, which bitrate cap it gets.
 */
class TransportClassifier(
    @Volatile var forceRemote: Boolean = false,
    val links: RemoteLinkMemory = RemoteLinkMemory { 0L },
) {

    /**
     * The transport the system last reported; null until one is observed,
     * which classifies as LAN.
     */
    @Volatile var networkTransport: Transport? = null

    /**
     * The away cap's strategy: a fixed choice answers without measuring;
     * AUTO uses the measured link memory.
     */
    @Volatile var awayQuality: AwayQuality = AwayQuality.DEFAULT

    /** The current network's identity in the link memory. */
    @Volatile var networkKey: String? = null

    // forceRemote wins over the observed transport; an unobserved transport counts as LAN.
    fun classify(): Transport =
        if (forceRemote) Transport.REMOTE else networkTransport ?: Transport.LAN

    /**
     * Null = no transport-imposed ceiling (LAN). REMOTE answers with the
     * fixed away quality's cap, else the measured cap, else a 4 Mb/s
     * fallback.
     */
    fun capBps(transport: Transport = classify()): Long? =
        when (transport) {
            Transport.LAN -> null
            // A fixed away quality wins even over a fresh measurement; the measurement is used
            // only when the fixed choice has no cap.
            Transport.REMOTE -> awayQuality.fixedCapBps ?: measuredCapBps() ?: RemoteRungs.COLD_START_BPS
        }

    /** The fresh measured cap for the current network, or null when there is none. */
    fun measuredCapBps(): Long? = links.fresh(networkKey)?.capBps

    /** Whether a measurement is needed: remote, AUTO, with no fresh memory. */
    fun autoNeedsMeasurement(): Boolean =
        classify() == Transport.REMOTE &&
            awayQuality == AwayQuality.AUTO &&
            links.fresh(networkKey) == null

    /**
     * Folds one probe reading into the link memory for the current network
     * and returns the resulting cap, if any.
     */
    fun recordProbe(reading: LinkReading?): Long? = links.recordProbe(networkKey, reading)

    /**
     * Folds an in-stream step-down into the link memory, only when the
     * decision was made under AUTO.
     */
    fun recordStepDown(capBps: Long, origin: AwayOrigin?) {
        // Keyed by the network the decision was made on, not the current networkKey, which may
        // have changed since.
        if (origin == null || !origin.auto) return
        links.recordStepDown(origin.networkKey, capBps)
    }

    /**
     * The cap for a mid-playback fetch: none on LAN; remotely the
     * stepped-down rung ([steppedBps]), else the cap in force
     * ([inForceBps]), else the current remote cap.
     */
    fun midFilmCap(steppedBps: Long?, inForceBps: Long?): Long? = when (classify()) {
        // On LAN any stepped or in-force cap is dropped.
        Transport.LAN -> null
        // A stepped rung takes precedence over the cap in force, whichever of the two is lower.
        Transport.REMOTE -> steppedBps ?: inForceBps ?: capBps(Transport.REMOTE)
    }

}
