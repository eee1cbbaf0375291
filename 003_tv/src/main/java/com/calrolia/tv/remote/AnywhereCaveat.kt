package com.calrolia.tv.remote

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.supportsPaidRemoteUnlock

/**
 * The per-kind caveat text for "watch from anywhere". Null where the paid
 * remote unlock applies, and for Jellyfin/Emby.
 */
object AnywhereCaveat {
    /**
     * The unlock check runs first, so an unlocking kind gets null whatever its branch says. The
     * when has no else, so a new BackendKind fails to compile until it gets a branch.
     */
    fun forKind(kind: BackendKind): String? = if (kind.supportsPaidRemoteUnlock) null else when (kind) {
        BackendKind.PLEX -> PLEX
        BackendKind.JELLYFIN, BackendKind.EMBY -> null
    }

    /** The Plex caveat: Plex provides remote access itself, so Calrolia has
     *  nothing to unlock there. */
    const val PLEX =
        "Watch from anywhere is not part of Calrolia on a Plex server: " +
        "Plex provides remote access itself, so there is nothing here " +
        "to unlock and nothing to pay for."
}
