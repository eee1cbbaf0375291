package com.calrolia.tv.offline

internal object DownloadOrder {

    // Order of precedence: state bucket, then (for complete items only)
    // series, season and episode, then most recent completion or request
    // first, then item id.
    private val stateOrder = compareBy<OfflineDownload> { item ->
        when (item.state) {
            // The when is exhaustive, so any new state needs a rank here.
            DownloadState.RUNNING -> 0
            DownloadState.QUEUED -> 1
            DownloadState.PAUSED -> 2
            DownloadState.COMPLETE -> 3
            DownloadState.FAILED -> 4
        }
    }

    /**
     * Non-complete items all share the empty key, so only complete items group by series.
     */
    private val seriesOrder = stateOrder.thenBy { item ->
        if (item.state == DownloadState.COMPLETE) item.seriesName.orEmpty() else ""
    }

    /**
     * A missing season or episode sorts as 0, before season 1.
     */
    private val seasonOrder = seriesOrder.thenBy { item ->
        if (item.state == DownloadState.COMPLETE) item.seasonNumber ?: 0 else 0
    }

    private val episodeOrder = seasonOrder.thenBy { item ->
        if (item.state == DownloadState.COMPLETE) item.episodeNumber ?: 0 else 0
    }

    // Newest first; falls back to the request time when there is no
    // completion time.
    private val completedOrder = episodeOrder.thenByDescending {
        it.completedAtMs ?: it.requestedAtMs
    }

    // The item id makes the order total.
    val DISPLAY_ORDER: Comparator<OfflineDownload> = completedOrder.thenBy { it.itemId }
}
