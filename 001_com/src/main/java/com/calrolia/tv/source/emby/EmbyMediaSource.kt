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
 * The Emby backend's wiring: every member it hands out is built over one shared
 * [EmbyMediaSessionProvider].
 */
object EmbyMediaSource {

    /**
     * Each call builds a new provider, so every later member must be handed this bundle's
     * sessionProvider rather than one from another call. By default entitlement always passes and
     * remote-access healing always reports false.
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
        // This is the only provider construction here. Every other factory in this object refuses
        // anything that is not this type.
        val sessionProvider = EmbyMediaSessionProvider(
            prefs,
            profile.clientVersion,
            classifier,
            isEntitled,
            healRemoteAccess,
        )
        return MediaSourceBundle(
            // Every member below shares this one provider.
            sessionProvider = sessionProvider,
            catalog = EmbyCatalog(sessionProvider),
            playback = EmbyPlaybackRepository(sessionProvider, profile.deviceProfile),
            setupFlow = EmbySetupFlow(prefs, sessionProvider, profile.clientVersion),
            audio = EmbyAudioPlaybackRepository(sessionProvider, profile.audioContainers),
            // The covers are fetched toward a disk cache or not at all: when the
            // embedder has not provisioned one the source stays inert.
            comics = comicCoverDir?.let { EmbyComicCoverSource(sessionProvider, ComicCoverCache(it)) }
                ?: InertEmbyComicCoverSource,
            // The reader rides the same provider and a page cache an embedder has
            // provisioned — inert when it has not.
            reader = comicPageDir?.let { EmbyComicReaderSource(sessionProvider, ComicPageCache(it)) }
                ?: InertEmbyComicReaderSource,
        )
    }

    /**
     * The offline members, built over the very provider [bundle] handed out.
     *
     * Any other provider is refused, loudly, at the point of the mistake: two providers
     * on one process is two identities, and only one of them is cleared on sign-out.
     */
    fun downloads(sessionProvider: MediaSessionProvider, profile: EmbyClientProfile): EmbyDownloadMembers {
        // The check is on type alone, so any EmbyMediaSessionProvider is accepted. The adjacent
        // string pieces join into "MediaSourceBundle.sessionProvider", which is why that period
        // has no trailing space.
        val emby = sessionProvider as? EmbyMediaSessionProvider ?: error(
            "EmbyMediaSource.downloads was handed a ${sessionProvider::class.simpleName} rather " +
                "than this backend's own session provider. Pass the one MediaSourceBundle." +
                "sessionProvider carries: two providers on one process is two identities, and only " +
                "one of them is cleared when a customer signs out.",
        )
        // Downloads get a device profile derived from the platform and its direct-play codecs, not
        // the streaming profile.deviceProfile that bundle passes to playback.
        return EmbyDownloadMembers(
            downloads = EmbyDownloadSource(
                sessionProvider = emby,
                deviceProfile = EmbyDownloadWiring.deviceProfile(
                    profile.platform,
                    profile.directPlayAudioCodecs,
                    profile.directPlayVideoCodecs,
                ),
                playableContainers = EmbyDownloadWiring.playableContainers(profile.platform),
                playableVideoCodecs = EmbyDownloadWiring.playableVideoCodecs(profile.platform),
                playableAudioCodecs = EmbyDownloadWiring.playableAudioCodecs(profile.platform),
            ),
            watchGateway = EmbyOfflineWatchGateway(emby),
        )
    }

    /**
     * The identity provisioner, under the same guarded provider contract [downloads]
     * uses: it mints credentials on a customer's server.
     */
    fun remoteIdentity(sessionProvider: MediaSessionProvider): RemoteIdentityProvisioner {
        // The same type guard and message layout as downloads. It fails with IllegalStateException
        // before any credential is minted.
        val emby = sessionProvider as? EmbyMediaSessionProvider ?: error(
            "EmbyMediaSource.remoteIdentity was handed a ${sessionProvider::class.simpleName} " +
                "rather than this backend's own session provider. Pass the one MediaSourceBundle." +
                "sessionProvider carries: this member mints credentials on a customer's server, " +
                "and two providers on one process is two identities.",
        )
        return EmbyRemoteIdentity(emby)
    }

    /** The verifier, built over the very provider [bundle] handed out. */
    fun remoteAccessVerifier(
        sessionProvider: MediaSessionProvider,
        prefs: AppPrefs,
    ): RemoteAccessVerifier {
        // The same type guard as downloads. The verifier is given no other provider, so it works
        // against whatever session that provider holds.
        val emby = sessionProvider as? EmbyMediaSessionProvider ?: error(
            "EmbyMediaSource.remoteAccessVerifier was handed a ${sessionProvider::class.simpleName} " +
                "rather than this backend's own session provider. Pass the one MediaSourceBundle." +
                "sessionProvider carries: two providers on one process is two identities.",
        )
        return EmbyRemoteAccessVerifier(emby, prefs)
    }

    /**
     * The watch-state reconciler, built over the very provider [bundle] handed out,
     * together with an [EmbyRemoteIdentity] over that same provider.
     */
    fun watchSync(
        sessionProvider: MediaSessionProvider,
        prefs: AppPrefs,
        baselineFile: File,
        scope: CoroutineScope,
    ): RemoteWatchSync {
        // The same type guard as downloads, applied before the sync engine or its provisioner is
        // built.
        val emby = sessionProvider as? EmbyMediaSessionProvider ?: error(
            "EmbyMediaSource.watchSync was handed a ${sessionProvider::class.simpleName} rather " +
                "than this backend's own session provider. Pass the one MediaSourceBundle." +
                "sessionProvider carries: this member converges a household's watch history across " +
                "two identities, and two providers on one process is two identities of its own.",
        )
        // A separate EmbyRemoteIdentity is built here over the same provider, independent of any
        // instance remoteIdentity returned.
        return embyWatchStateSyncEngine(
            sessionProvider = emby,
            provisioner = EmbyRemoteIdentity(emby),
            prefs = prefs,
            baselineFile = baselineFile,
            scope = scope,
        )
    }

    /**
     * The members of one default-built bundle, including its setup flow, so setup and
     * browsing run off one source.
     */
    fun mediaMembers(prefs: AppPrefs, profile: EmbyClientProfile): EmbyMediaMembers {
        // With defaults, no comic directories are passed, so comics and reader are inert. Passing
        // this result's sessionProvider to downloads or watchSync keeps them on the same identity.
        val sourceBundle = bundle(prefs, profile)
        return EmbyMediaMembers(
            sessionProvider = sourceBundle.sessionProvider,
            catalog = sourceBundle.catalog,
            playback = sourceBundle.playback,
            audio = sourceBundle.audio,
            setupFlow = sourceBundle.setupFlow,
        )
    }
}
