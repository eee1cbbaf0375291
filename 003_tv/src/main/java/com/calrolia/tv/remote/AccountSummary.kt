package com.calrolia.tv.remote

import kotlinx.serialization.Serializable

/** Account state. */
@Serializable
data class AccountSummary(
    val accountId: String,
    val email: String,
    /** Whether the account is currently entitled. */
    val entitled: Boolean,
    val homeServers: List<String> = emptyList(),
    /** Paired-server records, in account order. May be empty, in which case
     *  callers fall back to [homeServers]. */
    val servers: List<AccountHomeServer> = emptyList(),
) {
    /** The paired record for the given local server: the record whose
     *  trimmed Jellyfin server id matches (case-insensitively), otherwise the
     *  first record. Null when the account has no records. */
    fun homeServerFor(jellyfinServerId: String?): AccountHomeServer? {
        if (servers.isEmpty()) return null
        // A blank or whitespace-only id counts as absent, so it can never match a record whose id
        // is blank.
        val id = jellyfinServerId?.trim()?.ifEmpty { null }
        if (id != null) {
            // Records with a null id never match. The first match wins if several records share an
            // id.
            servers.firstOrNull { it.jellyfinServerId?.trim()?.equals(id, ignoreCase = true) == true }
                ?.let { return it }
        }
        // An id that matches no record still falls back to the first record here.
        // pairedHomeServerFor makes no such guess when there are several records.
        return servers.first()
    }

    /** The homeserver id of the [homeServerFor] record, falling back to the
     *  first entry of [homeServers] when no record carries one. */
    fun homeServerIdFor(jellyfinServerId: String?): String? =
        homeServerFor(jellyfinServerId)?.homeServerId ?: homeServers.firstOrNull()

    /**
     * The paired record for this server, strongest evidence first:
     *   1. the record whose Jellyfin server id matches [jellyfinServerId];
     *   2. the record whose Funnel host matches [funnelHostname]
     *      ([bareFunnelHost]-compared), but only when exactly one record
     *      carries it; several records on one host yield null (no guess);
     *   3. otherwise the account's single record, or null when there are
     *      several.
     */
    fun pairedHomeServerFor(jellyfinServerId: String?, funnelHostname: String?): AccountHomeServer? {
        if (servers.isEmpty()) return null
        val id = jellyfinServerId?.trim()?.ifEmpty { null }
        // 1. The join key, when it names a record.
        if (id != null) {
            servers.firstOrNull { it.jellyfinServerId?.trim()?.equals(id, ignoreCase = true) == true }
                ?.let { return it }
        }
        // With no usable host, step 2 is skipped and only a single-record account yields a result.
        val held = bareFunnelHost(funnelHostname)
        // 2. This server's Funnel host against the account's records,
        //    bare-host compared, exactly one match.
        if (held != null) {
            // held is non-null, so records whose bare host is null never match here.
            val byHost = servers.filter {
                bareFunnelHost(it.funnelHostname) == held
            }
            if (byHost.size == 1) return byHost.single()
            if (byHost.size > 1) return null // duplicates are ambiguous: no guess
        }
        // 3. No host evidence: the account's single record, if there is one.
        return servers.singleOrNull()
    }
}
