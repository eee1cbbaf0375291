/*
 * Serializable data class holding one integer port, with no range check.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable data class FunnelConfig(val port: Int)
