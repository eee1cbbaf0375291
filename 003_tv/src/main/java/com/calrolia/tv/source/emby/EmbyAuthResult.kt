/*
 * Holds the server's authentication reply; every field defaults to null when the JSON omits it.
 */
package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the server's PascalCase keys onto these properties.
 */
@Serializable
internal data class EmbyAuthResult(
    @SerialName("AccessToken") val accessToken: String? = null,
    @SerialName("ServerId") val serverId: String? = null,
    @SerialName("User") val user: EmbyUser? = null,
)
