package com.calrolia.tv.source

import com.calrolia.tv.comics.ComicCoverSource
import com.calrolia.tv.comics.reader.ComicReaderSource
import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackRepository

/**
 * The platform-neutral set of seams the app assembles around one source.
 *
 * A factory builds a [MediaSourceBundle] for the configured [BackendKind];
 * consumers of this bundle need not know which backend produced it.
 */
class MediaSourceBundle(
    val sessionProvider: MediaSessionProvider,
    val catalog: MediaCatalog,
    val playback: PlaybackRepository,
    val setupFlow: SetupFlow,
    val audio: AudioPlaybackRepository,
    val comicCovers: ComicCoverSource?,
    val comicReader: ComicReaderSource?,
)
