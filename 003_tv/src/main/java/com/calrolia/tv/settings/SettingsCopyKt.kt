@file:JvmName("SettingsCopyKt")

package com.calrolia.tv.settings

/** Which duty this machine has for the Anywhere link; hosting it wins over the sidecar holding it. */
fun trayDutyOf(hostsAnywhereLink: Boolean, anywhereLinkOnSidecar: Boolean): TrayDuty = when {
    // This is checked first, so a machine that hosts the link gets HOSTS_THE_LINK even when the
    // sidecar flag is also true.
    hostsAnywhereLink -> TrayDuty.HOSTS_THE_LINK
    anywhereLinkOnSidecar -> TrayDuty.SIDECAR_HOLDS_THE_LINK
    else -> TrayDuty.NO_DUTY
}
