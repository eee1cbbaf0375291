package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * The home server's remote-control status: which ingress is actually serving it right now,
 * and which one was last asked for.
 */
@Serializable
data class RemoteStatus(
    /** The home server this status belongs to. */
    val homeServerId: String,
    /** What is actually serving, as its wire value. */
    val ingressMode: String,
    /** The hostname the Funnel is reachable at, if any. */
    val funnelHostname: String? = null,
    /** Whether this home server holds a Tailnet identity at all. */
    val nodeJoined: Boolean = false,
    /** What was last asked for. Not necessarily live yet; null when nothing was ever asked. */
    val desiredIngressMode: String? = null,
    /** When it was last touched, present with [desiredIngressMode]. */
    val desiredUpdatedAt: String? = null,
    /** Who last touched it, present with [desiredIngressMode]. */
    val desiredBy: String? = null,
    /** When the hub was last seen, or null if never. */
    val hubLastSeenAt: String? = null,
    /** The last reason enabling remote access failed, if any. */
    val lastEnableError: String? = null,
) {
    /** Something was asked for and it is not what is being served. */
    val desiredPending: Boolean
        get() = desiredIngress != null &&
            desiredIngress != actualIngress

    /** No client asked for anything, or what they asked for is being served. */
    val desiredSettled: Boolean
        get() = !desiredPending

    /** The typed form of the two wire strings. Null means the value is not one this client
     *  names. */
    val desiredIngress: DesiredIngress?
        get() = desiredIngressOf(desiredIngressMode)

    /**
     * The same parsing applied to what is actually serving. When that wire value is not one this
     * client names, this is null, so any named desired mode counts as pending. When the desired
     * value is unnamed too, nothing counts as pending and the status reads as settled.
     */
    val actualIngress: DesiredIngress?
        get() = desiredIngressOf(ingressMode)
}
