/*
 * Adapts JellyfinClientProvider to the source-neutral MediaSessionProvider by reducing a Jellyfin
 * session to its user ID string and forwarding reset, the reset notifications and error-message
 * formatting unchanged.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.MediaSourceSession

import kotlinx.coroutines.flow.SharedFlow

/**
 * The Jellyfin [MediaSessionProvider]: a pure delegate to the
 * [JellyfinClientProvider].
 */
class JellyfinMediaSessionProvider(
    private val provider: JellyfinClientProvider,
) : MediaSessionProvider {
    override suspend fun session(): MediaSourceSession =
        MediaSourceSession(provider.session().userId.toString())

    override suspend fun reset() {
        provider.reset()
    }

    override val sessionsReset: SharedFlow<Unit>
        get() = provider.sessionsReset

    /**
     * The fully qualified name targets the package-level function; an unqualified call would
     * resolve to this member and recurse.
     */
    override fun connectionErrorMessage(
        t: Throwable,
        recovery: ErrorRecovery,
    ): String = com.calrolia.tv.source.jellyfin.connectionErrorMessage(t, recovery)
}
