package com.calrolia.tv.source.plex

import kotlinx.serialization.Serializable

/**
 * One device resource of a Plex account. Only the fields needed to list the account's
 * media servers are read: name, clientIdentifier, provides and connections.
 */
@Serializable
data class ResourceDto(
    val name: String? = null,
    val clientIdentifier: String? = null,
    val provides: String? = null,
    val connections: List<ConnectionDto> = emptyList(),
) {
    /**
     * URLs of this resource's local, non-relayed connections. For each connection the direct
     * `http://address:port` form (port defaults to 32400) comes first, then its reported URI.
     * Blank values are skipped and duplicates collapse, keeping the first occurrence.
     */
    fun localConnections(): List<String> =
        connections
            .filter { it.local == true && it.relay != true }
            .flatMap { c ->
                val direct =
                    c.address?.takeIf { it.isNotBlank() }?.let { "http://$it:${c.port ?: 32400}" }
                val uri = c.uri?.takeIf { it.isNotBlank() }
                // The direct form is listed before the reported URI; either may be absent, and a
                // URI equal to the direct form is dropped by distinct().
                listOfNotNull(direct, uri)
            }
            .distinct()

    /**
     * Project this resource into a selectable [AccountServer], or null when it's unusable
     * (no clientIdentifier, or no non-relayed local connection).
     */
    fun asAccountServer(): AccountServer? {
        // A blank identifier is treated the same as a missing one.
        val id = clientIdentifier?.takeIf { it.isNotBlank() } ?: return null
        val urls = localConnections().takeIf { it.isNotEmpty() } ?: return null
        // A blank or missing name falls back to the clientIdentifier as the display name.
        return AccountServer(
            name?.takeIf { it.isNotBlank() } ?: id,
            id,
            urls,
        )
    }
}
