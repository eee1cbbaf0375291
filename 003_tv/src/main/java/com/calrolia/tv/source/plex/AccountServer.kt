package com.calrolia.tv.source.plex

/**
 * A server offered to a signed-in account, with the URLs it can be reached at.
 */
data class AccountServer(
    val name: String,
    val machineIdentifier: String,
    val urls: List<String>,
)
