package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicCoverCache
import com.calrolia.tv.comics.ComicPageCache
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.RemoteWatchSync

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * The Emby backend's members, all built around one shared session provider.
 */
object EmbyMediaSource {

    /**
     * The main-graph member. Without a cover or page directory the comic members are the
     * inert ones.
     */
    fun bundle(
        prefs: AppPrefs,
        profile: EmbyClientProfile,
        comicCoverDir: File? = null,
        comicPageDir: File? = null,
        classifier: TransportClassifier = TransportClassifier(),
        isEntitled: suspend () -> Boolean = { true },
        healRemoteAccess: suspend () -> Boolean = { false },
    ): MediaSourceBundle {
        // ONE instance for every member in this bundle: two providers on one process
        // would be two identities, and only one of them is cleared when a user signs out.
        val sessions = EmbyMediaSessionProvider(
            prefs = prefs,
            clientVersion = profile.clientVersion,
            classifier = classifier,
            isEntitled = isEntitled,
            healRemoteAccess = healRemoteAccess,
        )
        // Every member below receives the one sessions instance built above. Swapping in a fresh
        // provider for any single member splits it off from sign-out.
        return MediaSourceBundle(
            sessionProvider = sessions,
            catalog = EmbyCatalog(sessions),
            playback = EmbyPlaybackRepository(sessions, profile.deviceProfile()),
            setupFlow = EmbySetupFlow(prefs, sessions, profile.clientVersion),
            // The SAME session provider, for the same reason as everything above.
            audio = EmbyAudioPlaybackRepository(sessions, profile.audioContainers()),
            // The SAME session provider, for the same reason as everything above.
            comicCovers = comicCoverDir?.let {
                // The cache is constructed only when a directory was given, because let runs only
                // on a non-null receiver.
                EmbyComicCoverSource(sessions, ComicCoverCache(it))
            } ?: InertEmbyComicCoverSource,
            // The SAME provider again, for the same reason.
            comicReader = comicPageDir?.let {
                EmbyComicReaderSource(sessions, ComicPageCache(it))
            } ?: InertEmbyComicReaderSource,
        )
    }

    /**
     * The download connections.
     *
     * Takes the session provider rather than building one: it must be the one instance
     * the bundle above returned, so that signing out clears this member's identity too.
     */
    fun downloads(
        sessionProvider: MediaSessionProvider,
        profile: EmbyClientProfile,
    ): EmbyDownloadMembers {
        // The safe cast yields null for any other MediaSessionProvider, and checkNotNull then
        // throws IllegalStateException. A wrong provider therefore fails here, when the members
        // are wired, rather than after sign-out.
        val sessions = checkNotNull(sessionProvider as? EmbyMediaSessionProvider) {
            "EmbyMediaSource.downloads was handed a ${sessionProvider::class.simpleName} rather than this backend's own session provider. Pass the one MediaSourceBundle.sessionProvider carries: two providers on one process is two identities, and only one of them is cleared when a customer signs out."
        }
        // The download source and the offline gateway share the one checked provider.
        return EmbyDownloadMembers(
            source = EmbyDownloadSource(
                sessions = sessions,
                deviceProfile = EmbyDownloadWiring.deviceProfile(
                    platform = profile.platform,
                    directPlayAudioCodecs = profile.directPlayAudioCodecs,
                    directPlayVideoCodecs = profile.directPlayVideoCodecs,
                ),
                playableContainers = EmbyDownloadWiring.playableContainers(profile.platform),
                playableVideoCodecs = EmbyDownloadWiring.playableVideoCodecs(profile.platform),
                playableAudioCodecs = EmbyDownloadWiring.playableAudioCodecs(profile.platform),
            ),
            watchGateway = EmbyOfflineWatchGateway(sessions),
        )
    }

    /**
     * The Remote-Access identity port.
     *
     * Takes the session provider rather than building one: minting an identity is an act on
     * a customer's Emby server, and two providers on one process would be two identities.
     */
    fun remoteIdentity(sessionProvider: MediaSessionProvider): RemoteIdentityProvisioner =
        EmbyRemoteIdentity(
            checkNotNull(sessionProvider as? EmbyMediaSessionProvider) {
                "EmbyMediaSource.remoteIdentity was handed a ${sessionProvider::class.simpleName} rather than this backend's own session provider. Pass the one MediaSourceBundle.sessionProvider carries: this member mints credentials on a customer's server, and two providers on one process is two identities."
            },
        )

    /**
     * The Remote-Access verifier.
     *
     * Takes the session provider rather than building one, on the same ground as
     * [remoteIdentity].
     */
    fun remoteAccessVerifier(
        sessionProvider: MediaSessionProvider,
        prefs: AppPrefs,
    ): RemoteAccessVerifier =
        EmbyRemoteAccessVerifier(
            checkNotNull(sessionProvider as? EmbyMediaSessionProvider) {
                "EmbyMediaSource.remoteAccessVerifier was handed a ${sessionProvider::class.simpleName} rather than this backend's own session provider. Pass the one MediaSourceBundle.sessionProvider carries: two providers on one process is two identities."
            },
            prefs,
        )

    /**
     * This backend's member of the watch-state sync engine.
     *
     * Takes the session provider rather than building one, for [remoteIdentity]'s
     * reasons: two providers on one process are two identities.
     */
    fun watchSync(
        sessionProvider: MediaSessionProvider,
        prefs: AppPrefs,
        baselineFile: File,
        scope: CoroutineScope,
    ): RemoteWatchSync {
        // This is the same wiring-time check as in downloads. It throws before any sync engine or
        // identity is constructed.
        val sessions = checkNotNull(sessionProvider as? EmbyMediaSessionProvider) {
            "EmbyMediaSource.watchSync was handed a ${sessionProvider::class.simpleName} rather than this backend's own session provider. Pass the one MediaSourceBundle.sessionProvider carries: this member converges a household's watch history across two identities, and two providers on one process is two identities of its own."
        }
        // The identity is built on the same sessions this engine uses, so the engine and its
        // identity are one identity and not two.
        return embyWatchStateSyncEngine(
            sessions = sessions,
            identity = EmbyRemoteIdentity(sessions),
            prefs = prefs,
            baselineFile = baselineFile,
            scope = scope,
        )
    }

    /**
     * The media members of a default bundle, as a bundle of their own.
     */
    fun mediaMembers(prefs: AppPrefs, profile: EmbyClientProfile): EmbyMediaMembers {
        // Each call to bundle builds a new session provider, so these members share one with each
        // other but not with any other bundle. With no directories given, the comic members here
        // are the inert ones.
        val built = bundle(prefs, profile)
        return EmbyMediaMembers(built.sessionProvider, built.catalog, built.playback, built.audio, built.setupFlow)
    }
}
