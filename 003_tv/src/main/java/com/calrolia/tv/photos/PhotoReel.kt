package com.calrolia.tv.photos

import com.calrolia.tv.model.MediaCard

/**
 * Pure photo-filtered projection for the viewer: a folder's wall order
 * filtered to `Photos` destinations is the swipe deck.
 */
object PhotoReel {

    /**
     * The viewer's basic deck: the wall's `Photos`-destination cards projected to
     * [PhotoItem]s, preserving wall order.
     */
    fun of(cards: List<MediaCard>): List<PhotoItem> =
        cards.filter { PhotoRouting.destinationFor(it) == PhotoDestination.Photos }
            .map { PhotoItem(it.id, it.displayLabel, it.posterUrl, it.photoUrl) }

    /**
     * The deck index the viewer should open on for tapped [itemId]: its position
     * in [reel], or 0 when absent/unknown.
     */
    fun startIndexOf(reel: List<PhotoItem>, itemId: String?): Int {
        // A null or unmatched id opens on the first slide rather than failing; an empty reel also
        // yields 0.
        if (itemId == null) return 0
        val idx = reel.indexOfFirst { it.itemId == itemId }
        return if (idx >= 0) idx else 0
    }

    /** The slide [step] away from [current], clamped to a [count]-item deck. */
    fun stepTo(current: Int, step: Int, count: Int): Int {
        // Guards the empty deck: coerceIn would throw when count - 1 falls below 0.
        if (count <= 0) return 0
        // Clamps rather than wraps: +1 from slide 4 of a 5-item deck stays at 4.
        return (current + step).coerceIn(0, count - 1)
    }
}
