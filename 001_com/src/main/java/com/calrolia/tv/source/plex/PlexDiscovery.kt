package com.calrolia.tv.source.plex

/** Bounds of the Plex LAN discovery (GDM) that setup runs. */
object PlexDiscovery {
    /** The most servers one GDM probe lists; the probe stops listening once it has this many. */
    const val MAX_SERVERS = 8
}
