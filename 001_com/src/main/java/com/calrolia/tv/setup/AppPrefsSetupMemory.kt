package com.calrolia.tv.setup

import com.calrolia.tv.data.AppPrefs

/**
 * The production [SetupMemory]: the setup flow's reads and writes against the app's own
 * preferences. With no server id stored there is nothing to remember against, so the
 * migration-offer read answers false and the write does nothing.
 */
class AppPrefsSetupMemory(private val prefs: AppPrefs) : SetupMemory {

    /**
     * Passes through whatever product name the stored server identity holds, including null.
     */
    override suspend fun connectedProductName(): String? = prefs.serverIdentity().productName

    override suspend fun migrationOfferAnswered(): Boolean {
        // With no server id the offer reads as unanswered.
        val serverId = prefs.serverId() ?: return false
        return prefs.migrationOfferAnswered(serverId)
    }

    override suspend fun rememberMigrationOfferAnswered() {
        // Nothing is written without a server id, so later reads still answer false.
        val serverId = prefs.serverId() ?: return
        prefs.rememberMigrationOfferAnswered(serverId)
    }
}
