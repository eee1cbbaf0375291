package com.calrolia.tv.setup

import kotlinx.serialization.json.Json
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

/**
 * Jellyfin auto-discovery wire values: the client broadcasts
 * [DISCOVERY_MESSAGE] to [DISCOVERY_PORT] on the LAN and servers answer with a
 * [ServerDiscoveryInfo] JSON datagram.
 */
const val DISCOVERY_PORT = 7359
const val DISCOVERY_MESSAGE = "who is JellyfinServer?"

/**
 * Servers may send fields that ServerDiscoveryInfo does not model; without ignoreUnknownKeys those
 * replies would fail to decode and be dropped.
 */
private val discoveryJson = Json { ignoreUnknownKeys = true }

/**
 * Parses a discovery reply into the SDK's [ServerDiscoveryInfo], or returns
 * null when [text] is not a Jellyfin discovery response.
 */
internal fun parseDiscoveryReply(text: String): ServerDiscoveryInfo? =
    runCatching {
        // Non-JSON datagrams or missing required fields throw here and become null.
        discoveryJson.decodeFromString(ServerDiscoveryInfo.serializer(), text)
    }.getOrNull()
