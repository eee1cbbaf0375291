package com.calrolia.tv.source

/**
 * The media sources this build can run: a [RegistryMediaSourceFactory] with every registered
 * backend's bundle. Jellyfin is registered, as [jellyfin], and Emby as [emby] and Plex as [plex] when given; asking for
 * another kind fails with the registered kinds named.
 */
fun mediaSourceRegistry(jellyfin: MediaSourceBundle, emby: MediaSourceBundle? = null, plex: MediaSourceBundle? = null): RegistryMediaSourceFactory =
    RegistryMediaSourceFactory(mapOf(BackendKind.JELLYFIN to jellyfin) + listOfNotNull(emby?.let { BackendKind.EMBY to it }, plex?.let { BackendKind.PLEX to it }))
