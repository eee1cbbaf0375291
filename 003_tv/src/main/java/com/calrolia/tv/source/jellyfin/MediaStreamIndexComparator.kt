package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.MediaStream

/** Orders [MediaStream]s by ascending stream index. */
class MediaStreamIndexComparator : Comparator<MediaStream> {
    /**
     * Equal indexes compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(
        a: MediaStream,
        b: MediaStream,
    ): Int = compareValues(a.index, b.index)
}
