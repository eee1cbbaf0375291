package com.calrolia.tv.source

/**
 * The media sources this build can run: a [RegistryMediaSourceFactory] with every registered
 * backend's bundle. Jellyfin is registered, as [jellyfin]; asking for another kind fails with the
 * registered kinds named.
 */
fun mediaSourceRegistry(jellyfin: MediaSourceBundle): RegistryMediaSourceFactory =
    RegistryMediaSourceFactory(mapOf(BackendKind.JELLYFIN to jellyfin))
