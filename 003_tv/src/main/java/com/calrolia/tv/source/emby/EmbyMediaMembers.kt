package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.SetupFlow

/**
 * The Emby adapter's five collaborators, bundled into one constructor argument.
 */
class EmbyMediaMembers(
    val sessionProvider: MediaSessionProvider,
    val catalog: MediaCatalog,
    val playback: PlaybackRepository,
    val audio: AudioPlaybackRepository,
    val setupFlow: SetupFlow,
)
