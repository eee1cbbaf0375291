package com.calrolia.tv.setup

/**
 * Everything the bring-up leg needs: the plan's fingerprint, the media root,
 * and optionally the server's media root and the server name.
 */
data class NasBringUp(
    val planFingerprint: String,
    val mediaRoot: String,
    val serverMediaRoot: String? = null,
    val serverName: String? = null,
)
