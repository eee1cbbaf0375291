package com.calrolia.tv.library

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.photos.PhotoBlade
import com.calrolia.tv.player.AudioPlayerState

/**
 * The browse-sort blade's row ladder: one row per sort ordering, the optional
 * extra row, then the music transport's entry rows and the photo entry rows.
 */
object SortLadder {

    /** The conditional extra row below the sort rows. */
    enum class Extra { Filters }

    /** Which extra row a view offers - the filters entry where the collection type supports filtering. */
    fun extra(collectionType: String?): Extra? =
        if (BrowseFilter.offeredFor(collectionType)) Extra.Filters else null

    /** The extra entry's label, marking an active filter. */
    fun extraLabel(extra: Extra, filter: BrowseFilter): String = when (extra) {
        Extra.Filters -> if (filter.isActive) "Filters (on)..." else "Filters..."
    }

    /**
     * The blade's whole row set. A sort row is active when it is the current
     * [sort]; the extra row only exists when [extra] is set.
     */
    fun rows(
        sort: BrowseSort,
        filter: BrowseFilter,
        extra: Extra?,
        music: AudioPlayerState?,
        photosSupported: Boolean = false,
        wall: List<MediaCard> = emptyList(),
    ): List<BladeRow> = buildList {
        // Sort rows come first, in BrowseSort.entries order. Every index helper below counts from
        // BrowseSort.entries.size, so nothing may be added ahead of them.
        BrowseSort.entries.forEach { add(BladeRow(it.menuLabel, it == sort)) }
        // The extra row sits directly after the sort rows, at the index extraRowIndex returns.
        if (extra != null) add(BladeRow(extraLabel(extra, filter), extraActive(extra, filter)))
        addAll(MusicTransport.entryRows(music))
        // Photo rows go last. photosRowIndex counts the music rows from its own music argument, so
        // that value must match the one passed here; stableMusic provides this while the blade is
        // open.
        PhotoBlade.entryRows(photosSupported, wall).forEach { add(BladeRow(it.label, it.active)) }
    }

    /** Index of the single extra row, or -1 when there is none. */
    fun extraRowIndex(extra: Extra?): Int =
        if (extra != null) BrowseSort.entries.size else -1

    /** Index of the music transport's entry row, placed after the sort rows and the extra row. */
    fun musicRowIndex(extra: Extra?, music: AudioPlayerState?): Int =
        MusicTransport.entryRowIndex(music, BrowseSort.entries.size + (if (extra != null) 1 else 0))

    /** Index of the photo entry row, placed after the sort rows, the extra row and the music rows. */
    fun photosRowIndex(extra: Extra?, music: AudioPlayerState?, photosSupported: Boolean, wall: List<MediaCard>): Int =
        PhotoBlade.entryRowIndex(
            photosSupported,
            wall,
            BrowseSort.entries.size + (if (extra != null) 1 else 0) +
                MusicTransport.entryRows(music).size,
        )

    /**
     * The player state to hand the blade: while the blade is open, the state
     * captured when it opened, so the rows don't reshape under it; otherwise
     * the live state.
     */
    fun stableMusic(
        bladeOpen: Boolean,
        captured: AudioPlayerState?,
        live: AudioPlayerState?,
    ): AudioPlayerState? = if (bladeOpen) captured else live

    /**
     * The row's highlight follows the same flag that adds "(on)" to its label.
     */
    private fun extraActive(extra: Extra, filter: BrowseFilter): Boolean = when (extra) {
        Extra.Filters -> filter.isActive
    }
}
