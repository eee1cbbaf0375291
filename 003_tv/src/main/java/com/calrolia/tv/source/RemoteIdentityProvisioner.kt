package com.calrolia.tv.source

/**
 * Provisions and manages the remote user on the server, and mints and checks access tokens for it.
 */
interface RemoteIdentityProvisioner {

    /** Whether the authenticated user has admin rights. */
    suspend fun isCurrentUserAdmin(): Boolean

    /** Whether the remote user already exists, without creating it. */
    suspend fun remoteUserExists(): Boolean

    /** Ensure the remote user exists, creating it or adopting an existing one. */
    suspend fun ensureRemoteUser(): RemoteUserResult

    /**
     * Mint an access token from [credential] for the given [purpose]. Returns the access token, or null if the mint
     * failed.
     */
    suspend fun mintAccessToken(
        credential: String,
        purpose: String,
    ): String?

    /**
     * Whether [token] is accepted by the server. [baseUrl] names the host to check against; null uses the default
     * server.
     */
    suspend fun tokenWorks(token: String, baseUrl: String? = null): Boolean

    /** Delete the remote user. Returns true only when the server confirms the deletion. */
    suspend fun removeRemoteUser(): Boolean

    /**
     * The server's current password policy rendered as user-facing steps, or null when the server imposes no recipe.
     */
    suspend fun passwordHygieneRefusal(): String?
}
