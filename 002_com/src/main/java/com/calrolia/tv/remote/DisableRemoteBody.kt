package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * The property name is the serialized key, so renaming it changes the wire format.
 */
@Serializable
private data class DisableRemoteBody(val homeServerId: String)
