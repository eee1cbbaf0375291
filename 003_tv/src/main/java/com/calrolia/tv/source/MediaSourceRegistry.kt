package com.calrolia.tv.source

/**
 * The media sources this build can run: a [RegistryMediaSourceFactory] with every registered
 * backend's bundle. Jellyfin is registered, as [jellyfin], and Emby when [emby] is given; asking for
 * another kind fails with the registered kinds named.
 */
fun mediaSourceRegistry(jellyfin: MediaSourceBundle, emby: MediaSourceBundle? = null): RegistryMediaSourceFactory =
    RegistryMediaSourceFactory(mapOf(BackendKind.JELLYFIN to jellyfin) + listOfNotNull(emby?.let { BackendKind.EMBY to it }))
