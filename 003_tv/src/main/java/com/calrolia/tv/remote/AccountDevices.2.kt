/*
 * Builds display text for an account device row: a name from its label or platform, and a coarse
 * activity line relative to nowMillis.
 */
package com.calrolia.tv.remote

/**
 * A blank label falls back to the trimmed, lowercased platform, and an unknown or null platform
 * gets the generic name.
 */
fun accountDeviceName(row: AccountDeviceRow): String =
    row.deviceLabel?.trim()?.takeIf { it.isNotEmpty() }
        ?: when (row.platform?.trim()?.lowercase()) {
            "androidtv" -> "Android TV"
            "web" -> "Web browser"
            "windows" -> "Windows PC"
            "android" -> "Phone or tablet"
            else -> "Signed-in device"
        }

fun accountDeviceActivityLine(row: AccountDeviceRow, nowMillis: Long): String {
    if (row.current) return "This device"
    // Uses the creation time when lastSeenAt gives no instant.
    val seen = controlPlaneInstant(row.lastSeenAt) ?: controlPlaneInstant(row.createdAt) ?: return "Signed in"
    val minutes = (nowMillis - seen.toEpochMilli()) / 60_000
    return when {
        minutes < 2 -> "Active just now"
        minutes < 60 -> "Active $minutes minutes ago"
        minutes < 120 -> "Active an hour ago"
        // Division floors, so 150 minutes gives "Active 2 hours ago".
        minutes < 24 * 60 -> "Active ${minutes / 60} hours ago"
        minutes < 2 * 24 * 60 -> "Active yesterday"
        else -> "Active ${minutes / (24 * 60)} days ago"
    }
}
