package com.calrolia.tv.source.plex

/** A Plex server found on the LAN via GDM. */
data class GdmServer(
    val name: String,
    val machineIdentifier: String,
    val baseUrl: String,
    val version: String?,
)
