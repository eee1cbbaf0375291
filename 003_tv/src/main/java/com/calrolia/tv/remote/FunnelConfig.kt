/*
 * Wraps one port number so kotlinx.serialization can encode and decode it.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
data class FunnelConfig(val port: Int)
