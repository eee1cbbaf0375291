package com.calrolia.tv.setup

import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow

/**
 * Bound reference to [SetupFlow.discoverServers] on the given flow.
 */
class FindServerStepWindow(
    private val receiver: SetupFlow,
) : suspend () -> List<DiscoveredServer> {
    /**
     * Each call starts a new discovery on the flow; no result is cached here.
     */
    override suspend fun invoke(): List<DiscoveredServer> = receiver.discoverServers()
}
