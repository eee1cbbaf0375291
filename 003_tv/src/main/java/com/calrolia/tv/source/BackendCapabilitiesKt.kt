@file:JvmName("BackendCapabilitiesKt")

package com.calrolia.tv.source

/** Does this backend support the server-plugin concierge? */
val BackendKind.supportsServerPluginConcierge: Boolean
    get() = when (this) {
        // There is no else branch, so a new BackendKind will not compile until each of these three
        // properties gives it a value.
        BackendKind.JELLYFIN -> true
        BackendKind.EMBY, BackendKind.PLEX -> false
    }

/** Does this backend have the paid remote unlock? */
val BackendKind.supportsPaidRemoteUnlock: Boolean
    get() = when (this) {
        BackendKind.JELLYFIN, BackendKind.EMBY -> true
        BackendKind.PLEX -> false
    }

/** Does this backend have the in-app change-password door? */
val BackendKind.hasPasswordChangeDoor: Boolean
    get() = when (this) {
        BackendKind.JELLYFIN -> true
        BackendKind.PLEX -> false
        BackendKind.EMBY -> false
    }
