package com.calrolia.tv.library.admin

import com.calrolia.tv.server.ServerDisplayKind

internal object ScanDoor {
    /**
     * Which flavour of folder scanning [server] speaks, or nothing when it
     * offers no door this build can walk through.
     */
    fun kindFor(server: ServerDisplayKind): ScanDoorKind? =
        when (server) {
            // There is no else branch, so a new server kind must be placed here before this
            // compiles.
            ServerDisplayKind.CALROLIA -> ScanDoorKind.NATIVE
            ServerDisplayKind.JELLYFIN,
            ServerDisplayKind.EMBY,
            -> ScanDoorKind.COMPAT
            // No scan door here, so shows() is false for this server even for an administrator.
            ServerDisplayKind.PLEX -> null
        }

    /**
     * The folder door shows exactly when the server offers a scan and the
     * viewer is an administrator.
     */
    fun shows(
        server: ServerDisplayKind,
        isAdministrator: Boolean,
    ): Boolean = isAdministrator && kindFor(server) != null
}
