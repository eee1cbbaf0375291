package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.supportsServerPluginConcierge

/**
 * Bundles the server-plugin concierges for one backend. [forBackend] decides
 * whether a given backend gets them.
 */
class ServerPluginConcierges private constructor(
    val segments: SegmentConcierge,
    val subtitles: SubtitleConcierge,
) {
    companion object {
        /**
         * Null for backends without server-plugin concierge support. [provider]
         * is only invoked when the backend supports it.
         */
        fun forBackend(kind: BackendKind, provider: () -> JellyfinClientProvider): ServerPluginConcierges? =
            if (!kind.supportsServerPluginConcierge) {
                // Unsupported backends return before the provider is called, so no client is
                // created for them.
                null
            } else {
                // Both concierges share this single client.
                val client = provider()
                ServerPluginConcierges(SegmentConcierge(client), SubtitleConcierge(client))
            }
    }
}
