package com.calrolia.tv.data

import com.calrolia.tv.source.BackendKind

/**
 * Remote access details for an origin: its hostname, a scoped token and user, and the backend kind.
 *
 * @property serverKind The kind of backend behind the origin; defaults to JELLYFIN.
 */
data class RemoteAccess(
    val funnelHostname: String,
    val scopedToken: String,
    val scopedUserId: String?,
    val serverKind: BackendKind = BackendKind.JELLYFIN,
)
