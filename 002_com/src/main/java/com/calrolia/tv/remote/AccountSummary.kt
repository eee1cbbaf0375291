package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/** Account state; [homeServers] may be absent when decoding and then defaults to empty. */
@Serializable
data class AccountSummary(
    val accountId: String,
    val email: String,
    val entitled: Boolean,
    val homeServers: List<String> = emptyList(),
)
