package com.calrolia.tv.source

/**
 * Whether the server-plugin concierge can run against this backend. Only Jellyfin supports it.
 */
val BackendKind.supportsServerPluginConcierge: Boolean
    get() = when (this) {
        // No else branch, so adding a BackendKind fails to compile until every capability in this
        // file picks a value for it.
        BackendKind.JELLYFIN -> true
        BackendKind.PLEX -> false
        BackendKind.EMBY -> false
    }

/**
 * Whether this backend offers a paid path for the one-time Watch-from-anywhere unlock. This
 * declares only that the paid path exists, never that anyone is entitled.
 */
val BackendKind.supportsPaidRemoteUnlock: Boolean
    get() = when (this) {
        // Emby has the paid path but not the plugin concierge, so these flags vary independently
        // per backend.
        BackendKind.JELLYFIN -> true
        BackendKind.PLEX -> false
        BackendKind.EMBY -> true
    }

/**
 * Whether this backend has an in-app password-change door.
 */
val BackendKind.hasPasswordChangeDoor: Boolean
    get() = when (this) {
        BackendKind.JELLYFIN -> true
        BackendKind.PLEX -> false
        BackendKind.EMBY -> false
    }

/**
 * Whether the away-from-home tooling on this backend enforces the streaming quality limits.
 * This is a disclosure fact, not a gate.
 */
val BackendKind.enforcesAwayQuality: Boolean
    get() = when (this) {
        BackendKind.JELLYFIN -> true
        BackendKind.PLEX -> false
        BackendKind.EMBY -> false
    }
