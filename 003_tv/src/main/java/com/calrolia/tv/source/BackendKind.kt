package com.calrolia.tv.source

/**
 * Identifier for a backend. Its name is the wire format of the backend
 * choice, not a display string.
 */
enum class BackendKind { JELLYFIN, PLEX, EMBY }
