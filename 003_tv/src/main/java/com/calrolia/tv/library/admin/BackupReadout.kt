package com.calrolia.tv.library.admin

/** The backup trail: the record of the scheduled backup job. */
data class BackupReadout(
    val enabled: Boolean = false,
    val window: String? = null,
    val intervalHours: Double? = null,
    val keepLast: Int? = null,
    val count: Int = 0,
    val lastSuccessUtc: String? = null,
    val lastAttemptUtc: String? = null,
    val lastError: String? = null,
)
