package com.calrolia.tv.data

/**
 * Decides LAN vs remote for the stream bitrate cap.
 *
 * A forced-remote override wins; otherwise the last known [networkTransport] is used, and an
 * unknown transport classifies as LAN. [classify] is a cheap read.
 */
class TransportClassifier(
    /** Debug override: when true the network is treated as remote regardless of
     *  [networkTransport]. `@Volatile` so a flip from another thread is visible. */
    @Volatile var forceRemote: Boolean = false,
) {
    /** The last known network transport; null means not yet known (classifies as LAN). */
    @Volatile var networkTransport: Transport? = null

    /** The transport the streaming decision uses: remote when forced, else the known
     *  transport, else LAN. */
    fun classify(): Transport = if (forceRemote) Transport.REMOTE else networkTransport ?: Transport.LAN

    /** Stream bitrate cap (bits/sec), or null for uncapped LAN. */
    fun capBps(transport: Transport = classify()): Long? = when (transport) {
        // LAN maps to null so callers apply no cap. An unknown transport also ends up here,
        // because classify falls back to LAN.
        Transport.LAN -> null
        // The remote cap applies the same way whether remote was forced or detected.
        Transport.REMOTE -> REMOTE_DEFAULT_CAP_BPS
    }

    private companion object {
        /** H.264 ceiling for remote links (7 Mbps); never applied on LAN. */
        const val REMOTE_DEFAULT_CAP_BPS = 7_000_000L
    }
}
