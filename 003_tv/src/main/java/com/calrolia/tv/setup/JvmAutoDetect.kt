package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer

/**
 * The desktop's [AutoDetectDoors]. Discovery is skipped entirely when [JvmDiscovery] reports it is
 * switched off in [env]; describing and knocking both go through [doors]' probe.
 */
fun jvmAutoDetectDoors(
    discover: suspend () -> List<DiscoveredServer>,
    doors: NewServerDoors,
    env: (String) -> String = System::getenv,
    registeredKinds: List<BackendKind> = emptyList(),
): AutoDetectDoors = AutoDetectDoors(
    { if (JvmDiscovery.isOff(env)) emptyList() else discover() },
    // Describes a found server by the product name its probe reports.
    { base -> doors.probe(base)?.productName },
    { base -> checkNotNull(doors.probe(base)) },
    registeredKinds,
)
