package com.calrolia.tv.setup

import com.calrolia.tv.source.DiscoveredServer

/**
 * Which state the server step opens in.
 *
 * Pure, so the plural rule is a unit test rather than a scenario through a
 * composable.
 */
enum class ServerChoice { Seed, Pick, None }

/**
 * Exactly one server gives Seed, two or more give Pick, and an empty list gives None.
 */
fun serverChoiceFor(servers: List<DiscoveredServer>): ServerChoice =
    when (servers.size) {
        0 -> ServerChoice.None
        1 -> ServerChoice.Seed
        else -> ServerChoice.Pick
    }
