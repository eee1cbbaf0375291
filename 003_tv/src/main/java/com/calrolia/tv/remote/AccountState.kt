package com.calrolia.tv.remote

/**
 * All defaults give a signed-out account, which never offers deletion.
 */
data class AccountState(
    val signedIn: Boolean = false,
    val email: String? = null,
    val entitled: Boolean = false,
    val origin: SessionOrigin? = null,
) {
    // Without a recorded origin, deletion is offered only when no away bundle is held.
    fun offersAccountDeletion(holdsAwayBundle: Boolean): Boolean =
        signedIn &&
            when (origin) {
                null -> !holdsAwayBundle
                // Paired sessions never offer deletion, and the away bundle is not consulted.
                SessionOrigin.PAIRING -> false
                SessionOrigin.SIGN_IN -> true
            }
}
