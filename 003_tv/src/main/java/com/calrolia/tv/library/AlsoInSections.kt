package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.PageSection

/**
 * Converts library seams ([PageSection] firstItemId + libraryName) into grid cell
 * positions within the current card order. Pure and position-only.
 */
object AlsoInSections {
    data class Seam(val start: Int, val label: String, val key: String)

    /**
     * Contiguous cell slices: [header] labels the run that starts at its
     * [Seam.start] (null = lead-in run before the first seam);
     * [cards] is the cell run including that seam's lead cell.
     */
    data class Run(val header: Seam?, val cards: List<MediaCard>)

    fun resolve(cards: List<MediaCard>, sections: List<PageSection>): List<Seam> {
        if (sections.isEmpty()) return emptyList()
        // First occurrence of a card id wins.
        val at = HashMap<Any, Int>(cards.size * 2)
        cards.forEachIndexed { index, card -> at.getOrPut(card.id) { index } }
        val seams = ArrayList<Seam>(sections.size)
        for (section in sections) {
            val start = at[section.firstItemId] ?: continue // first card not in the current list
            // Dropping a seam that does not advance keeps each subList range in runs()
            // non-decreasing; a smaller start would make subList throw.
            if (seams.isNotEmpty() && start <= seams.last().start) continue // keep seams strictly ascending
            // The key counts accepted seams, so two sections with the same libraryId still get
            // distinct keys.
            seams += Seam(
                start = start,
                label = MergedWallCopy.alsoIn(section.libraryName),
                key = "also-in:${seams.size}:${section.libraryId}",
            )
        }
        return seams
    }

    /**
     * Splits [cards] into runs at each resolved seam; each run after the first
     * carries the seam that opens it as its header.
     */
    fun runs(cards: List<MediaCard>, sections: List<PageSection>): List<Run> {
        val seams = resolve(cards, sections)
        if (seams.isEmpty()) return listOf(Run(header = null, cards = cards))
        val runs = ArrayList<Run>(seams.size + 1)
        var from = 0
        var header: Seam? = null // lead-in run before the first seam: no header
        for (seam in seams) {
            // A seam at index 0 yields an empty headerless lead-in run first; e.g. 10 cards with
            // seams at 0 and 4 give runs 0..0, 0..4 and 4..10.
            runs += Run(header = header, cards = cards.subList(from, seam.start))
            header = seam
            from = seam.start
        }
        runs += Run(header = header, cards = cards.subList(from, cards.size))
        return runs
    }
}
