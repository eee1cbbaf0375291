package com.calrolia.tv.settings

/** Which duty the tray has for the link. */
enum class TrayDuty {
    /** This device hosts the link. */
    HOSTS_THE_LINK,
    /** A sidecar holds the link. */
    SIDECAR_HOLDS_THE_LINK,
    /** No duty. */
    NO_DUTY,
}
