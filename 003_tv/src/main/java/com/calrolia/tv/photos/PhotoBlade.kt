package com.calrolia.tv.photos

import com.calrolia.tv.model.MediaCard

/**
 * Pure slideshow-blade model: the Slideshow Settings blade's row set, each
 * row's label, and which row is active.
 */
object PhotoBlade {

    /** The folder-row entry that opens this blade. */
    const val ENTRY_LABEL = "Slideshow..."

    /** The blade title. */
    const val TITLE = "SLIDESHOW"

    /** A blade row's action. */
    enum class Act { Start, Subfolders, Order, Speed }

    /** The blade rows, in display order: Start, Subfolders, Order, Speed. */
    val ACTS: List<Act> = listOf(Act.Start, Act.Subfolders, Act.Order, Act.Speed)

    // MARK: reachability (gates the entry row)

    /**
     * Whether photos are supported and anything in [wall] routes to the photo
     * viewer. The blade only makes sense when the folder holds photos.
     */
    fun isReachable(photosSupported: Boolean, wall: List<MediaCard>): Boolean =
        photosSupported && wall.any { PhotoRouting.destinationFor(it) == PhotoDestination.Photos }

    /** The synthetic entry row to prepend, or empty when no photos are present. */
    fun entryRows(photosSupported: Boolean, wall: List<MediaCard>): List<BladeRowSpec> =
        if (isReachable(photosSupported, wall)) listOf(BladeRowSpec(ENTRY_LABEL, active = false)) else emptyList()

    /**
     * The wall index the synthetic entry row stands in for — equal to
     * [rowsAbove] — or `-1` when the entry row is absent.
     */
    fun entryRowIndex(photosSupported: Boolean, wall: List<MediaCard>, rowsAbove: Int): Int =
        if (isReachable(photosSupported, wall)) rowsAbove else -1

    // MARK: label / active

    /** The row's display label, e.g. `Speed: 5s`. */
    fun label(act: Act, subfolders: Boolean, order: SlideshowOrder, speedSeconds: Int): String = when (act) {
        Act.Start -> "Start slideshow"
        // The same flag drives the active state, so an On row is also highlighted.
        Act.Subfolders -> "Include subfolders: ${if (subfolders) "On" else "Off"}"
        Act.Order -> "Order: ${order.label}"
        // Shows the raw seconds value, so an unlisted setting such as 7 displays as "Speed: 7s"
        // even though PhotoSlideshow.intervalMsFor would run it at 5 000 ms.
        Act.Speed -> "Speed: ${speedSeconds}s"
    }

    /**
     * Whether the row shows the active state. Start / Speed always
     * read off; Subfolders / Order read on when not at their default.
     */
    fun active(act: Act, subfolders: Boolean, order: SlideshowOrder): Boolean = when (act) {
        // Speed never reads active, even when set away from the 5s default, unlike Subfolders and
        // Order.
        Act.Start, Act.Speed -> false
        Act.Subfolders -> subfolders
        // Any order other than WallOrder, the PhotoPrefs default, lights the row.
        Act.Order -> order != SlideshowOrder.WallOrder
    }

    /** The full rendered row table for the current settings. */
    fun rows(subfolders: Boolean, order: SlideshowOrder, speedSeconds: Int): List<BladeRowSpec> =
        ACTS.map { BladeRowSpec(label(it, subfolders, order, speedSeconds), active(it, subfolders, order)) }
}
