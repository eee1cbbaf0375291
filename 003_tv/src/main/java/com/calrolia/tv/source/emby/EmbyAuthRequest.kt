package com.calrolia.tv.source.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sign-in credentials; the password is serialized as `Pw`. */
@Serializable
data class EmbyAuthRequest(
    @SerialName("Username") val username: String,
    @SerialName("Pw") val pw: String,
)
