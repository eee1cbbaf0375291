package com.calrolia.tv.source.emby

import com.calrolia.tv.migrate.ImportConnector

/**
 * Where the importer gets its Emby connector from.
 */
object EmbyImport {

    /**
     * Every connector from here shares the given device id and client version.
     */
    fun connector(deviceId: String, clientVersion: String = "dev"): ImportConnector =
        EmbyImportConnector(deviceId = deviceId, clientVersion = clientVersion)
}
