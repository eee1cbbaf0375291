/*
 * Serializable request body carrying a required home server id and mode string.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class DesiredBody(val homeServerId: String, val mode: String)
