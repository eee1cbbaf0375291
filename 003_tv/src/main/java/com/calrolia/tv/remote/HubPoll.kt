/*
 * Holds one decoded hub poll reply: the desired ingress mode with its author and time, a scope
 * flag, and reissue lists. desiredIngress re-parses the raw mode on every read.
 */
package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as null, false or an empty
 * list.
 */
@Serializable
data class HubPoll(
    val desiredIngressMode: String? = null,
    val desiredUpdatedAt: String? = null,
    val desiredBy: String? = null,
    val hasScope: Boolean = false,
    val pendingReissues: List<PendingReissue> = emptyList(),
    val lapsedReissuePurposes: List<String> = emptyList(),
) {
    /** The desired ingress parsed from [desiredIngressMode], or null. */
    val desiredIngress: DesiredIngress?
        get() = desiredIngressOf(desiredIngressMode)
}
