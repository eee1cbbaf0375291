@file:JvmName("PerIdentityStateKt")

package com.calrolia.tv.source

import com.calrolia.tv.comics.ComicCovers
import com.calrolia.tv.comics.reader.ComicReaders
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.player.AudioChoiceMemo

/**
 * Wipes every per-identity cache the active [MediaSource] built up, for use when the signed-in identity changes.
 */
internal suspend fun resetPerIdentity() {
    // These run in order. If one clear throws, the caches after it are not cleared.
    UserDataMemos.clear()
    PlaybackMemos.clear()
    ComicCovers.clear()
    ComicReaders.clear()
    AudioChoiceMemo.clear()
}
