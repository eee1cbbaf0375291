/*
 * Holds only a home server id, encoded and decoded through kotlinx.serialization.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class DisableRemoteBody(val homeServerId: String)
