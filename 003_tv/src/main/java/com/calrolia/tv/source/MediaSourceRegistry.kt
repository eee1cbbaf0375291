package com.calrolia.tv.source

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource

/**
 * The media sources this build can run: a [RegistryMediaSourceFactory] with every registered
 * backend's bundle. Jellyfin is registered, as [jellyfin]; asking for another kind fails with the
 * registered kinds named.
 */
fun mediaSourceRegistry(jellyfin: MediaSourceBundle): RegistryMediaSourceFactory =
    RegistryMediaSourceFactory(mapOf(BackendKind.JELLYFIN to jellyfin))

/** [mediaSourceRegistry] with the Jellyfin source for the connection stored in [prefs]. */
suspend fun mediaSourceRegistry(prefs: AppPrefs): RegistryMediaSourceFactory =
    mediaSourceRegistry(jellyfinMediaSource(prefs))
