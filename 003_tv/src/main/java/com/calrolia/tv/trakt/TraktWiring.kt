package com.calrolia.tv.trakt

import com.calrolia.tv.data.AppPrefs
import kotlinx.coroutines.CoroutineScope

/**
 * One-time Trakt wiring.
 *
 * Returns a [TraktGraph] for the passed [scope], or `null` when [TraktAppKeys] yields no app for the
 * client version. It builds [TraktController] and [TraktScrobbler] over a shared [TraktTokens] backed
 * by an [AppPrefsTraktCredentialStore].
 */
object TraktWiring {

    /**
     * Builds the [TraktGraph], or `null` when no Trakt app is configured.
     *
     * @param prefs the [AppPrefs] the credential store reads and writes.
     * @param nowMs wall-clock ms.
     * @param transport the request transport; defaults to [OkHttpTraktTransport].
     * @param hosts the base URLs.
     * @param app the Trakt app; defaults to the one this build baked in.
     */
    fun create(
        prefs: AppPrefs,
        clientVersion: String,
        scope: CoroutineScope,
        nowMs: () -> Long = { System.currentTimeMillis() },
        transport: TraktTransport = OkHttpTraktTransport(),
        hosts: TraktHosts = TraktHosts(),
        app: TraktApp? = TraktAppKeys.app(clientVersion),
    ): TraktGraph? {
        // Without an app for this client version, nothing is built and the prefs are never read.
        app ?: return null
        val deviceAuth = TraktDeviceAuth(app, transport, hosts, nowMs)
        // The one tokens instance goes to both controller and scrobbler, so they share
        // credentials.
        val tokens = TraktTokens(AppPrefsTraktCredentialStore(prefs), deviceAuth, nowMs)
        val controller = TraktController(app, deviceAuth, tokens, transport, hosts, scope)
        // The scrobbler's write results are passed back to the controller through onWriteResult.
        val scrobbler = TraktScrobbler(
            app,
            transport,
            tokens,
            hosts,
            nowMs,
            onResult = controller::onWriteResult,
        )
        return TraktGraph(controller, scrobbler, scope)
    }
}
