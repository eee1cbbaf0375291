package com.calrolia.tv.setup

import com.calrolia.tv.server.ServerDisplayKind
import com.calrolia.tv.server.serverDisplayKind
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer

/**
 * Picks the backend on its own when one of the discovered servers says it is
 * a Calrolia server.
 */
object ServerAutoDetect {
    /** A server that answered, and what it said it is. */
    data class Probed(val server: DiscoveredServer, val productName: String?)

    /**
     * Answered from verdict always carries JELLYFIN, since a Calrolia server is judged by its
     * Jellyfin display kind.
     */
    sealed interface Verdict {
        /** At least one server says it is ours; [by] names the first one. */
        data class Answered(val kind: BackendKind, val by: Probed) : Verdict

        /** Nothing answered as ours, so the viewer is asked. */
        data object Ask : Verdict
    }

    /** Whether the product name is a Calrolia server's. */
    fun isCalroliaServer(productName: String?): Boolean =
        serverDisplayKind(productName, BackendKind.JELLYFIN) == ServerDisplayKind.CALROLIA

    /** The first server that says it is ours answers for Jellyfin; otherwise ask. */
    fun verdict(probed: List<Probed>): Verdict {
        // List order decides which server answers. An empty list, or no server calling itself
        // Calrolia, gives Ask.
        val own = probed.firstOrNull { isCalroliaServer(it.productName) } ?: return Verdict.Ask
        return Verdict.Answered(BackendKind.JELLYFIN, own)
    }
}
