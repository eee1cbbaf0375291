package com.calrolia.tv.setup

/**
 * The server-host chooser's three doors: where the server runs.
 */
enum class ServerHost {
    NAS,
    LINUX,
    WINDOWS_PC,
    /**
     * The semicolon ends the entries so the property below can follow.
     */
    ;

    /** NAS and Linux hosts use host networking; a Windows PC does not. */
    val usesHostNetworking: Boolean get() = this == NAS || this == LINUX
}
