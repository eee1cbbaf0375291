package com.calrolia.tv.source.emby

import com.calrolia.tv.model.PlayableMedia

import java.util.concurrent.ConcurrentHashMap

/**
 * Turns "does this folder hold music?" into an answer the catalog can act on before it has
 * listed the folder — so a music library can be put in album order.
 */
class EmbyMusicDirectories {

    /**
     * What has already been asked, so a library's browse asks the server about each folder
     * once, the keys being server-local.
     */
    private val verdicts = ConcurrentHashMap<String, Boolean>()

    /** The scope whose library [verdicts] describes. See [rebind]. */
    private var boundTo: EmbyScope? = null

    /**
     * Asks the server about [parentId] only when nothing about it has been learned yet.
     * A failed question is answered false and not remembered.
     */
    private fun holdsTracks(scope: EmbyScope, parentId: String): Boolean {
        // This runs before the lookup, so a verdict learned under an earlier scope never answers
        // for this one.
        val known = synchronized(this) {
            rebind(scope)
            // A remembered false also returns here, so a folder found to hold no tracks is not asked
            // about again.
            verdicts[parentId]
        }
        known?.let { return it }
        // Only answers are stored, so a failed request is asked again on the next call. With the
        // limit at 4,000, a new answer arriving at 4,000 entries clears the map, which then holds
        // just that one.
        return runCatching { scope.firstTrackIn(parentId) }.fold(
            onSuccess = { answered ->
                // Bounded: past the limit everything is forgotten and asked again.
                synchronized(this) {
                    if (boundTo === scope) {
                        if (verdicts.size >= MAX_REMEMBERED) verdicts.clear()
                        verdicts[parentId] = answered
                    }
                }
                answered
            },
            onFailure = { false },
        )
    }

    /**
     * The album-track order a library should be listed in, or null to leave it as the
     * server sorts it.
     *
     * Decided from ONE child of the parent.
     */
    fun albumOrderFor(scope: EmbyScope, parentId: String, parentKind: String?): List<Pair<String, String>>? =
        if (mayBeAnAlbum(parentKind) && holdsTracks(scope, parentId)) EmbyCatalog.ALBUM_TRACK_ORDER else null

    private fun EmbyScope.firstTrackIn(parentId: String): Boolean {
        val page = EmbyJson.decode(
            EmbyItemsPage.serializer(),
            conn.getJson(
                path = "/Users/${userId}/Items",
                params = listOf(
                    "ParentId" to parentId,
                    "Recursive" to "false",
                    "IncludeItemTypes" to TRACK_KIND,
                    "Limit" to "1",
                    "EnableImages" to "false",
                    "EnableUserData" to "false",
                ),
            ),
        )
        // An empty page answers false, and that false is remembered like any other answer.
        return page.items.firstOrNull()?.let {
            PlayableMedia.normalizeKind(it.type) == TRACK_KIND_NORMALIZED
        } ?: false
    }

    /** Forgets everything when [scope] is someone else's. See [verdicts]. */
    private fun rebind(scope: EmbyScope) {
        // The comparison is by identity, so a different scope instance clears the verdicts even if
        // it is equal by value.
        if (boundTo !== scope) {
            verdicts.clear()
            boundTo = scope
        }
    }

    companion object {
        /** What Emby calls a track, and what `IncludeItemTypes` is given. */
        const val TRACK_KIND = "Audio"

        /** What an item's `normalizeKind()` must equal to count as a track. */
        private val TRACK_KIND_NORMALIZED: String? = PlayableMedia.normalizeKind(TRACK_KIND)

        /**
         * How many verdicts are kept before all are forgotten. Exceeding it means
         * forgetting verdicts, never learning a wrong one.
         */
        const val MAX_REMEMBERED = 4_000

        /**
         * Whether [parentKind] is unknown or a folder — and so whether it is worth asking
         * what is in it.
         */
        fun mayBeAnAlbum(parentKind: String?): Boolean =
            parentKind == null ||
                PlayableMedia.normalizeKind(parentKind) == PlayableMedia.normalizeKind("Folder")
    }
}
