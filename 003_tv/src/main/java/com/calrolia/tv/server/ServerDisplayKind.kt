/*
 * Server kinds the app can show, each with its display label.
 */
package com.calrolia.tv.server

enum class ServerDisplayKind(val label: String) {
    CALROLIA("Calrolia Server"),
    /**
     * This label is also matched, ignoring case, inside reported product names.
     */
    JELLYFIN("Jellyfin"),
    EMBY("Emby"),
    PLEX("Plex"),
}
