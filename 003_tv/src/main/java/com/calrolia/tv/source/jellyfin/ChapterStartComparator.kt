/*
 * Compares Jellyfin chapters by start position alone, so two chapters with equal starts compare as
 * equal.
 */
package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.ChapterInfo

/**
 * Sorts [ChapterInfo] ascending by [ChapterInfo.startPositionTicks].
 */
internal class ChapterStartComparator : Comparator<ChapterInfo> {
    override fun compare(a: ChapterInfo, b: ChapterInfo): Int =
        compareValues(a.startPositionTicks, b.startPositionTicks)
}
