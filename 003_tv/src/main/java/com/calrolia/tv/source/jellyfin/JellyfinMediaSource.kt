package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.MediaSourceBundle
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo

/**
 * The SDK entry point Calrolia talks to Jellyfin through: it introduces itself as
 * [DevConfig.CLIENT_NAME] at the build's version, from this device ([AppPrefs.deviceId] and its
 * [deviceName]), the same device every client of [JellyfinClientProvider] and [SetupController]
 * names.
 */
suspend fun calroliaJellyfin(prefs: AppPrefs): Jellyfin = Jellyfin(
    clientInfo = ClientInfo(
        name = DevConfig.CLIENT_NAME,
        version = DevConfig.clientVersion(JellyfinClientProvider::class.java.`package`?.implementationVersion),
    ),
    deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()),
)

/**
 * The Jellyfin media source for the connection stored in [prefs], over [calroliaJellyfin]: what
 * the program calls when it needs nothing else of the backend.
 */
suspend fun jellyfinMediaSource(prefs: AppPrefs): MediaSourceBundle =
    jellyfinMediaSource(prefs, calroliaJellyfin(prefs))

/**
 * The Jellyfin media source for the connection stored in [prefs]: every member of the bundle is
 * built over one [provider], so a sign-out or a member switch ([JellyfinClientProvider.reset])
 * reaches all of them. The setup wizard's flow is [setup]'s.
 *
 * Pass [provider] and [setup] when the program needs them itself (the libraries step saves
 * through [SetupController.saveReachableLibraries]; member switching adopts sessions through
 * it); they must be built over the same [jellyfin] and [prefs]. Off the home network
 * [isEntitled] gates every request and [healScopedAccess] may restore a revoked scoped access
 * once (see [JellyfinClientProvider]). Comics stay without covers and reader for now.
 */
fun jellyfinMediaSource(
    prefs: AppPrefs,
    jellyfin: Jellyfin,
    classifier: TransportClassifier = TransportClassifier(),
    isEntitled: suspend () -> Boolean = { true },
    healScopedAccess: suspend () -> Boolean = { false },
    provider: JellyfinClientProvider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled, healScopedAccess),
    setup: SetupController = SetupController(jellyfin, prefs, LibraryScopeRepository(provider)),
): MediaSourceBundle = MediaSourceBundle(
    sessionProvider = JellyfinMediaSessionProvider(provider),
    catalog = JellyfinMediaCatalog(MediaRepository(provider)),
    playback = JellyfinPlaybackRepository(provider, classifier),
    setupFlow = JellyfinSetupFlow(setup),
    audio = JellyfinAudioPlaybackRepository(provider),
    comicCovers = null,
    comicReader = null,
)
