/*
 * Serializable wrapper for a single homeServerId string, with no validation applied.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable data class HomeServerRef(val homeServerId: String)
