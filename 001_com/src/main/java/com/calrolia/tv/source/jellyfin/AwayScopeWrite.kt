package com.calrolia.tv.source.jellyfin

import java.util.UUID

import org.jellyfin.sdk.model.api.UserPolicy

/**
 * How the away-access re-assert treats the user's folder grant.
 */
enum class AwayScopeWrite {
    /** The owner chose which libraries to grant; the re-assert keeps no folder list. */
    Choice,

    /** Re-assert the whole grant. */
    Reassert;

    /** The folder list the re-assert preserves, or `null` when it must not
     *  write the field. Only [Reassert] keeps the existing list, and only
     *  while the policy does not already enable all folders. */
    internal fun keptFolders(existing: UserPolicy?): List<UUID>? = when (this) {
        // Choice yields null, so the re-assert never writes a folder list over the libraries the
        // owner picked.
        Choice -> null
        // Null when there is no policy or it already enables all folders; otherwise the existing
        // list, even an empty one, is passed through unchanged.
        Reassert -> existing?.takeIf { !it.enableAllFolders }?.enabledFolders
    }
}
