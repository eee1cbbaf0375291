package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/** One device/session row. Every field except `sessionId` is optional so a
 * partial payload still decodes. */
@Serializable
data class AccountDeviceRow(
    val sessionId: String,
    val deviceLabel: String? = null,
    val platform: String? = null,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    /** True for this very device. */
    val current: Boolean = false,
)
