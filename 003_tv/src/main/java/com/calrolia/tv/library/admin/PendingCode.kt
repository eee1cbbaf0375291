package com.calrolia.tv.library.admin

/** A Quick Connect code that has not been approved yet. */
data class PendingCode(
    val code: String,
    val deviceName: String,
    val appName: String,
)
