package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.source.MediaSourceBundle
import java.util.UUID
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.HttpClientOptions
import org.jellyfin.sdk.api.okhttp.OkHttpFactory
import org.jellyfin.sdk.api.sockets.SocketConnectionFactory
import org.jellyfin.sdk.JellyfinOptions
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.util.ApiClientFactory

/**
 * The SDK's API clients, made over OkHttp. The SDK's entry point ([Jellyfin]) asks its factory
 * for every client it creates; this one hands each call to the SDK's own OkHttp client, which
 * also opens the server's web socket.
 */
private object OkHttpApiClients : ApiClientFactory {
    val okHttp = OkHttpFactory()

    override fun create(
        baseUrl: String?,
        accessToken: String?,
        userId: UUID?,
        clientInfo: ClientInfo,
        deviceInfo: DeviceInfo,
        httpClientOptions: HttpClientOptions,
        socketConnectionFactory: SocketConnectionFactory,
    ): ApiClient = okHttp.create(baseUrl, accessToken, clientInfo, deviceInfo, httpClientOptions, okHttp)
}

/**
 * The SDK entry point Calrolia talks to Jellyfin through: it introduces itself as
 * [DevConfig.CLIENT_NAME] at the build's version, and its API clients run over OkHttp.
 *
 * The options are given whole rather than through the SDK's options builder: the builder's
 * defaults name the SDK's Ktor client and socket session, which this build does not carry.
 */
fun calroliaJellyfin(): Jellyfin = Jellyfin(
    JellyfinOptions(
        clientInfo = ClientInfo(
            name = DevConfig.CLIENT_NAME,
            version = DevConfig.clientVersion(JellyfinClientProvider::class.java.`package`?.implementationVersion),
        ),
        deviceInfo = null,
        apiClientFactory = OkHttpApiClients,
        socketConnectionFactory = OkHttpApiClients.okHttp,
        minimumServerVersion = Jellyfin.minimumVersion,
    ),
)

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
    jellyfin: Jellyfin = calroliaJellyfin(),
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
