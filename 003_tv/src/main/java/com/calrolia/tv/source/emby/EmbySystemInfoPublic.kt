/*
 * Serializable record of a server's id, name, version and local addresses, read from capitalized
 * keys; every scalar field may be null.
 */
package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbySystemInfoPublic(
    @SerialName("Id") val id: String? = null,
    @SerialName("ServerName") val serverName: String? = null,
    @SerialName("Version") val version: String? = null,
    @SerialName("LocalAddresses") val localAddresses: List<String> = emptyList(),
)
