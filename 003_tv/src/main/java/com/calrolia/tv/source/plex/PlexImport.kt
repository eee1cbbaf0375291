package com.calrolia.tv.source.plex

import com.calrolia.tv.migrate.ImportConnector

/** Entry point for importing a Plex account. */
object PlexImport {
    /** Creates the Plex import connector. */
    fun connector(clientIdentifier: String, platform: String, clientVersion: String = "dev"): ImportConnector =
        PlexImportConnector(clientIdentifier, platform, clientVersion)
}
