/*
 * Adapts the generic SetupFlow onboarding contract to Jellyfin: server discovery, server
 * selection, Quick Connect and password sign-in each forward straight to the injected
 * SetupController, which holds any state between calls, while the backend kind, display name and
 * Quick Connect flag are fixed values.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow

/**
 * The Jellyfin [SetupFlow], delegating the onboarding verbs to [SetupController].
 */
class JellyfinSetupFlow(
    private val controller: SetupController,
) : SetupFlow {

    override val backendKind = BackendKind.JELLYFIN
    override val displayName = "Jellyfin"
    /**
     * A constant capability flag; whether the chosen server currently allows Quick Connect is
     * asked separately through quickConnectEnabled.
     */
    override val supportsQuickConnect = true

    // ServerOwner gate: Jellyfin's User policy IsAdministrator.
    override suspend fun isServerOwner(): Boolean = controller.isCurrentUserAdmin()

    override suspend fun discoverServers(): List<DiscoveredServer> = controller.discoverServers()

    override suspend fun selectServer(baseUrl: String) = controller.selectServer(baseUrl)

    override suspend fun quickConnectEnabled(): Boolean = controller.quickConnectEnabled()

    override suspend fun startQuickConnect(): QuickConnectHandshake = controller.startQuickConnect()

    /**
     * The secret is passed through unchanged, so the same string reaches the approval check and
     * the completion call.
     */
    override suspend fun isQuickConnectApproved(secret: String): Boolean =
        controller.isQuickConnectApproved(secret)

    override suspend fun completeQuickConnect(secret: String) = controller.completeQuickConnect(secret)

    override suspend fun signInWithPassword(username: String, password: String) =
        controller.signInWithPassword(username, password)

    // Plain, Jellyfin-specific sign-in failure text for the sign-in sheet
    // — no raw Throwable reaches the UI.
    override fun signInErrorMessage(t: Throwable): String =
        com.calrolia.tv.source.jellyfin.signInErrorMessage(t)
}
