package com.calrolia.tv.source.emby

import com.calrolia.tv.offline.DownloadSource
import com.calrolia.tv.offline.OfflineWatchGateway

/**
 * The Emby download wiring: its download source and its offline watch
 * gateway.
 */
class EmbyDownloadMembers(
    val source: DownloadSource,
    val watchGateway: OfflineWatchGateway,
)
