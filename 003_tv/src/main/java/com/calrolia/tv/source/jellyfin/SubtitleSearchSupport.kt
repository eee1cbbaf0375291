package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.VideoType

/**
 * Which items this client offers subtitle search on: movies and episodes
 * backed by a plain video file.
 */
object SubtitleSearchSupport {
    /**
     * A null kind or video type never matches, so items with missing metadata are offered no
     * subtitle search.
     */
    fun supports(kind: BaseItemKind?, videoType: VideoType?): Boolean =
        // VIDEO_FILE only: other video types have no single file to take a
        // sidecar subtitle.
        (kind == BaseItemKind.MOVIE || kind == BaseItemKind.EPISODE) &&
            videoType == VideoType.VIDEO_FILE
}
