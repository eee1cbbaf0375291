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
 * The Jellyfin media source over one [provider]: every member of the bundle goes through it, so a
 * sign-out or a member switch ([JellyfinClientProvider.reset]) reaches all of them. The setup
 * wizard's flow is [setup]'s. Both must be built over the same Jellyfin and prefs, and the
 * provider with the program's entitlement check. Comics stay without covers and reader for now.
 */
fun jellyfinMediaSource(
    provider: JellyfinClientProvider,
    setup: SetupController,
    classifier: TransportClassifier = TransportClassifier(),
): MediaSourceBundle = MediaSourceBundle(
    sessionProvider = JellyfinMediaSessionProvider(provider),
    catalog = JellyfinMediaCatalog(MediaRepository(provider)),
    playback = JellyfinPlaybackRepository(provider, classifier),
    setupFlow = JellyfinSetupFlow(setup),
    audio = JellyfinAudioPlaybackRepository(provider),
    comicCovers = null,
    comicReader = null,
)
