package com.calrolia.tv.server

/**
 * What the server called itself: its product name, its own server name, the version it
 * reported, and the Calrolia server version when it has one. Used for display only.
 */
data class ServerIdentity(
    val productName: String? = null,
    val serverName: String? = null,
    val wireVersion: String? = null,
    val calroliaVersion: String? = null,
) {
    /**
     * Whitespace-only fields count as absent, so an identity holding only blanks is empty.
     */
    val isEmpty: Boolean
        get() = productName.isNullOrBlank()
            && serverName.isNullOrBlank()
            && wireVersion.isNullOrBlank()
            && calroliaVersion.isNullOrBlank()

    companion object {
        // Every field is null, so isEmpty is true.
        val EMPTY = ServerIdentity()
    }
}
