package com.calrolia.tv.trakt

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.model.MediaDetail
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one scrobbler and scope, so every repository wrapped by decorate sends its scrobbles
 * through that same scope.
 */
class TraktGraph(
    val controller: TraktController,
    private val scrobbler: TraktScrobbler,
    private val scope: CoroutineScope,
) {
    /**
     * Wrap the playback repository so playback is scrobbled to Trakt.
     * [detailOf] resolves an item id to its metadata.
     */
    fun decorate(
        inner: PlaybackRepository,
        detailOf: suspend (String) -> MediaDetail,
    ): PlaybackRepository = TraktScrobblingPlaybackRepository(
        inner = inner,
        scrobbler = scrobbler,
        detailOf = detailOf,
        dispatch = ScrobbleDispatch.on(scope),
    )
}
