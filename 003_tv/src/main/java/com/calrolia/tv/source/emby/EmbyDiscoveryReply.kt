package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reply a server sends to the classic Emby discovery probe
 * ([EMBY_DISCOVERY_MESSAGE]). Some servers omit [name]; [parseEmbyDiscoveryReply]
 * treats [id] as the required field and falls back to the sender IP for a display
 * name when [name] is absent.
 */
@Serializable
data class EmbyDiscoveryReply(
    /** The server's advertised base URL, e.g. `http://192.168.1.216:8096`. May be absent. */
    @SerialName("Address") val address: String? = null,
    /** The server's stable id. */
    @SerialName("Id") val id: String? = null,
    /** The server's friendly name. Optional on the wire; the sender IP stands in when absent. */
    @SerialName("Name") val name: String? = null,
)
