package com.calrolia.tv.source

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource

/**
 * The media sources this build can run: a [RegistryMediaSourceFactory] with every registered
 * backend's bundle. Jellyfin is registered, built from [prefs] unless [jellyfin] is given; asking
 * for another kind fails with the registered kinds named.
 */
fun mediaSourceRegistry(
    prefs: AppPrefs,
    jellyfin: MediaSourceBundle = jellyfinMediaSource(prefs),
): RegistryMediaSourceFactory = RegistryMediaSourceFactory(mapOf(BackendKind.JELLYFIN to jellyfin))
