package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/**
 * Remote → TV response listing re-issue requests.
 *
 * @property requests pending re-issue rows.
 * @property lapsed ids the server has stopped issuing for.
 */
@Serializable
data class ReissueRequests(
    val requests: List<PendingReissue> = emptyList(),
    val lapsed: List<String> = emptyList(),
)
