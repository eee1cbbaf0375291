package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.player.SubtitleOption

import kotlinx.coroutines.delay

import org.jellyfin.sdk.model.api.RemoteSubtitleInfo

/**
 * Polls [read] on the [SubtitlePoll] schedule until it reports a stream id
 * not in [before]; returns the lowest new id, or null once the schedule is
 * spent. A null read counts as a failed attempt.
 */
suspend fun awaitNewSubtitleStream(
    before: Set<Int>,
    sleep: suspend (Long) -> Unit = { delay(it) },
    read: suspend () -> Set<Int>?,
): Int? {
    var attempt = 0
    while (true) {
        val wait = SubtitlePoll.waitBeforeAttempt(attempt) ?: return null
        // The sleep comes before the read, so the first read happens only after 1000 ms.
        sleep(wait)
        attempt++
        val now = read() ?: continue
        val fresh = now - before
        // If several new streams appear at once, the lowest id wins.
        if (fresh.isNotEmpty()) return fresh.min()
    }
}

/** Remote subtitle search result → domain option. */
internal fun RemoteSubtitleInfo.toOption(): SubtitleOption =
    SubtitleOption(
        id.orEmpty(),
        name,
        providerName,
        isHashMatch == true,
        hearingImpaired == true,
        forced == true,
        machineTranslated == true || aiTranslated == true,
        downloadCount,
        communityRating,
    )
