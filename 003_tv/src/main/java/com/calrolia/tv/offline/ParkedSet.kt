package com.calrolia.tv.offline

/**
 * One downloaded library's summary: who it belongs to, how many items and
 * bytes it holds, and whether it can come back.
 */
data class ParkedSet(
    val serverId: String?,
    val userId: String?,
    val count: Int,
    val bytes: Long,
    val canComeBack: Boolean,
)
