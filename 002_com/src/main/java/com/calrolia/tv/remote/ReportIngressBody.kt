/*
 * Internal serializable body; tailnetNodeId may be null, funnelHostname is required.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ReportIngressBody(
    val tailnetNodeId: String?,
    val funnelHostname: String
)
