package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

/** Servers on the local network that answer the discovery probe within [timeoutMs], at most [maxServers]. */
expect suspend fun probeLocalServers(
    timeoutMs: Long,
    maxServers: Int,
): List<ServerDiscoveryInfo>
