package com.calrolia.tv.data

/**
 * Classifies the playback transport as LAN or remote and picks the bitrate
 * cap for it.
 */
class TransportClassifier(
    forceRemote: Boolean = false,
) {
    /** Treats every transport as remote when set. */
    @Volatile
    var forceRemote: Boolean = forceRemote

    /** The active network's transport, if known; LAN is assumed when unset. */
    @Volatile
    var networkTransport: Transport? = null

    /**
     * forceRemote wins even over a known transport. An unknown transport falls back to LAN and
     * therefore gets no bitrate cap.
     */
    fun classify(): Transport =
        if (forceRemote) Transport.REMOTE else networkTransport ?: Transport.LAN

    /** The bitrate cap for this transport, in bps; null for no cap. */
    fun capBps(transport: Transport = classify()): Long? =
        when (transport) {
            Transport.LAN -> null
            Transport.REMOTE -> REMOTE_DEFAULT_CAP_BPS
        }

    private companion object {
        /** Default remote bitrate cap, 7 Mbps. */
        const val REMOTE_DEFAULT_CAP_BPS: Long = 7_000_000
    }
}
