/*
 * Serializable body pairing a home server id with an installer value that may be null and defaults
 * to null when omitted.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class EnableBody(val homeServerId: String, val installer: String? = null)
