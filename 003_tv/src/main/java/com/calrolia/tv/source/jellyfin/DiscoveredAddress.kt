package com.calrolia.tv.source.jellyfin

/**
 * One address a Jellyfin server is answering at - scheme, host, port and base path.
 */
data class DiscoveredAddress(
    val scheme: String,
    val host: String,
    val port: Int,
    val path: String,
) {
    /**
     * The address as text. A bare IPv6 host needs brackets here.
     */
    fun render(): String {
        val shownHost = if (':' in host) "[$host]" else host
        return "$scheme$shownHost:$port$path"
    }
}
