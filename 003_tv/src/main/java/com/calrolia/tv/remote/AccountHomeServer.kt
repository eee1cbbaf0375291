package com.calrolia.tv.remote

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.backendKindFromWire
import kotlinx.serialization.Serializable

/** A home server entry belonging to the account. */
@Serializable
data class AccountHomeServer(
    val homeServerId: String,
    val jellyfinServerId: String? = null,
    val name: String? = null,
    val lanBaseUrl: String? = null,
    val ingressMode: String? = null,
    val funnelHostname: String? = null,
    val updatedAt: String? = null,
    val hubKind: String? = null,
    val hubLastSeenAt: String? = null,
    /** Wire backend tag. */
    val serverKind: String? = null,
) {
    /** Backend kind parsed from [serverKind]. */
    val backendKind: BackendKind?
        get() = backendKindFromWire(serverKind)
}
