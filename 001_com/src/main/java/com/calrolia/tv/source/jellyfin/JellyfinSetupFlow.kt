package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow

/**
 * The Jellyfin source's [SetupFlow]: a thin delegation to the
 * [SetupController]. This class only names the Jellyfin specifics the setup
 * screen must not hard-code: the backend kind, the label the picker shows,
 * and that quick connect is supported.
 */
class JellyfinSetupFlow(
    private val controller: SetupController,
) : SetupFlow {
    /**
     * Fixed values the setup screen reads instead of hard-coding Jellyfin specifics.
     */
    override val backendKind: BackendKind = BackendKind.JELLYFIN
    override val displayName: String = "Jellyfin"
    /**
     * Says only that this backend offers quick connect; whether the server has it switched on is
     * asked at run time through quickConnectEnabled.
     */
    override val supportsQuickConnect: Boolean = true

    // Each capability delegates to the controller's own member.
    override suspend fun isServerOwner(): Boolean = controller.isCurrentUserAdmin()
    override suspend fun awayIdentityExists(): Boolean = controller.awayIdentityExists()
    override suspend fun discoverServers(): List<DiscoveredServer> = controller.discoverServers()
    override suspend fun selectServer(baseUrl: String) = controller.selectServer(baseUrl)
    override suspend fun quickConnectEnabled(): Boolean = controller.quickConnectEnabled()
    override suspend fun startQuickConnect(): QuickConnectHandshake = controller.startQuickConnect()
    override suspend fun isQuickConnectApproved(secret: String): Boolean = controller.isQuickConnectApproved(secret)
    override suspend fun completeQuickConnect(secret: String) = controller.completeQuickConnect(secret)
    override suspend fun signInWithPassword(username: String, password: String) =
        controller.signInWithPassword(username, password)

    // Package-qualified so it reaches the top-level function, not this member.
    override fun signInErrorMessage(t: Throwable): String =
        com.calrolia.tv.source.jellyfin.signInErrorMessage(t)
}
