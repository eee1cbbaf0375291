package com.calrolia.tv.setup

/**
 * The network calls the new-server setup needs, one at a time. Everything takes
 * the server's base URL.
 */
interface NewServerDoors {
    /**
     * Unlike the other calls, probe returns a ServerProbe instead of a DoorAnswer.
     */
    suspend fun probe(baseUrl: String): ServerProbe?

    suspend fun setServerName(baseUrl: String, serverName: String): DoorAnswer

    suspend fun openFirstUser(baseUrl: String): DoorAnswer

    suspend fun createFirstUser(baseUrl: String, name: String, password: String): DoorAnswer

    suspend fun completeStartup(baseUrl: String): DoorAnswer

    suspend fun authenticate(baseUrl: String, name: String, password: String): AuthAnswer

    /**
     * tally and createLibrary take a token, unlike the calls before them, which take only the base
     * URL.
     */
    suspend fun tally(baseUrl: String, token: String): TallyAnswer

    /** [refreshLibrary] is passed through to the server unchanged. */
    suspend fun createLibrary(
        baseUrl: String,
        token: String,
        name: String,
        collectionType: String,
        path: String,
        refreshLibrary: Boolean,
    ): DoorAnswer

    /** Reads whether the server's setup window is still open, before touching it. */
    suspend fun probeSetupWindow(baseUrl: String): WindowState
}
