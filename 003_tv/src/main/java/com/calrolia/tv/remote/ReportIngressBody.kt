/*
 * Kotlinx-serializable payload pairing a nullable tailnet node id with a required funnel hostname.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

@Serializable
private data class ReportIngressBody(val tailnetNodeId: String?, val funnelHostname: String)
