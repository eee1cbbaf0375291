package com.calrolia.tv.offline

internal object DownloadAutoCleanup {
    // Watched items, oldest completed first.
    fun watchedSweep(candidates: List<DownloadStorage.EvictionCandidate>): List<String> =
        candidates.filter { it.watched }
            .sortedBy { it.completedAtMs }
            .map { it.itemId }

    // Per series, newest episodes first; returns the ids beyond the first [keep] of each series.
    fun keepLastEpisodes(
        candidates: List<DownloadStorage.EvictionCandidate>,
        keep: Int,
    ): List<String> {
        // A negative keep evicts nothing, while zero returns every episode.
        if (keep < 0) return emptyList()
        // Items without a series name are never returned. Missing season or episode numbers count
        // as 0, so those are evicted first. Given S1E1, S1E2 and S2E1 with keep 2, only S1E1 is
        // returned.
        return candidates.filter { it.seriesName != null }
            .groupBy(DownloadStorage.EvictionCandidate::seriesName)
            .flatMap { (_, episodes) ->
                episodes.sortedWith(
                    compareByDescending<DownloadStorage.EvictionCandidate> { it.seasonNumber ?: 0 }
                        .thenByDescending { it.episodeNumber ?: 0 }
                        .thenByDescending { it.completedAtMs },
                ).drop(keep).map { it.itemId }
            }
    }
}
