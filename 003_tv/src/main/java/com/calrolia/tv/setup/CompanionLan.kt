package com.calrolia.tv.setup

/**
 * How the TV talks to the companion on the local network.
 */
interface CompanionLan {
    /**
     * Fetch the companion's status. [claimToken] identifies the device asking, if known.
     */
    suspend fun status(
        baseUrl: String,
        claimToken: String? = null,
    ): CompanionStatus?

    /**
     * Plan the setup against the server with the given admin credentials and media root.
     */
    suspend fun plan(
        baseUrl: String,
        jellyfinUrl: String,
        adminUser: String,
        adminPassword: String,
        mediaRoot: String,
        /** What the server calls the media root, when it differs. */
        serverMediaRoot: String? = null,
        serverName: String? = null,
        allowConfiguredServer: Boolean = false,
    ): NasPlanResult

    /**
     * Claim the server for this setup.
     */
    suspend fun claim(
        baseUrl: String,
        claimCode: String?,
        jellyfinUrl: String,
        adminUser: String,
        adminPassword: String,
        adminToken: String? = null,
        adminUserId: String? = null,
        reachableLibraries: Set<String>,
        /** Also accept a server that has already finished setup. */
        allowConfiguredServer: Boolean = false,
        bringUp: NasBringUp? = null,
    ): NasClaimResult
}
