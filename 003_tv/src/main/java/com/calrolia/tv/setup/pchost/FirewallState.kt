package com.calrolia.tv.setup.pchost

/** What the PC firewall will let through on the role's own port. */
enum class FirewallState {
    /** The port is let through. */
    ALLOWED,

    /** The port is not let through. */
    DECLINED,

    /** The firewall could not be checked or changed. */
    FAILED,
}
