package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer

/**
 * The wizard's "look for one" door, held together as one thing — not many loose values.
 */
class AutoDetectDoors(
    /** Looks for servers. */
    val discover: suspend () -> List<DiscoveredServer>,
    /** Asks one stream server who it is — null when it isn't a stream server. */
    val identify: suspend (String) -> String?,
    /** Probes a typed address; absent when not supported. */
    val probeAddress: (suspend (String) -> ServerProbe)? = null,
    /** The backend kinds that are registered. */
    val registeredKinds: List<BackendKind> = emptyList(),
)
