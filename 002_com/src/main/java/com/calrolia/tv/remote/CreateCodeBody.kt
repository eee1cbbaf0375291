/*
 * Serializable payload with a single homeServerId string, which is required because it has no
 * default.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateCodeBody(val homeServerId: String)
