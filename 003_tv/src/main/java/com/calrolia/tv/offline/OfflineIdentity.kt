package com.calrolia.tv.offline

/**
 * Which server and account this offline state belongs to.
 */
data class OfflineIdentity(val serverId: String?, val userId: String?)
