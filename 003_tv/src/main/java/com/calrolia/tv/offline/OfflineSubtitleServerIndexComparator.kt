package com.calrolia.tv.offline

/** Orders subtitles by their `serverIndex`, ascending. */
internal class OfflineSubtitleServerIndexComparator : Comparator<OfflineSubtitle> {

    /**
     * Equal indices compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: OfflineSubtitle, b: OfflineSubtitle): Int =
        compareValues(a.serverIndex, b.serverIndex)
}
