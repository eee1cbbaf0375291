package com.calrolia.tv.player

import com.calrolia.tv.model.Chapter

object ChapterNavigation {

    /**
     * `previous` ne redemarre le chapitre courant qu'apres ce delai dans le
     * courant ; avant, il revient au chapitre precedent.
     */
    const val RESTART_WINDOW_MS = 3_000L

    /** Index du chapitre courant, ou -1 si aucun (position avant le 1er). */
    fun currentIndex(chapters: List<Chapter>, positionMs: Long): Int {
        var found = -1
        // Parcours arrete au premier chapitre qui commence apres la position.
        for (i in chapters.indices) {
            // Relies on chapters sorted by startMs; a chapter starting exactly at the position
            // counts as current.
            if (chapters[i].startMs > positionMs) break
            found = i
        }
        return found
    }

    fun current(chapters: List<Chapter>, positionMs: Long): Chapter? =
        chapters.getOrNull(currentIndex(chapters, positionMs))

    /** Premier chapitre qui commence strictement apres la position. */
    fun next(chapters: List<Chapter>, positionMs: Long): Chapter? =
        chapters.firstOrNull { it.startMs > positionMs }

    /** Null quand il n'y a aucun chapitre vers lequel revenir. */
    fun previous(
        chapters: List<Chapter>,
        positionMs: Long,
        restartWindowMs: Long = RESTART_WINDOW_MS,
    ): Chapter? {
        val idx = currentIndex(chapters, positionMs)
        if (idx < 0) return null
        val current = chapters[idx]
        // Strict comparison: exactly 3000 ms in still goes back. Chapter at 10_000: position
        // 13_500 restarts it, 12_000 goes to the previous one.
        return if (positionMs - current.startMs > restartWindowMs) {
            current // redemarrer le courant
        } else {
            // Null on the first chapter inside the window.
            chapters.getOrNull(idx - 1)
        }
    }

    /**
     * Positions des chapitres en fraction [0,1] de la duree ; les positions
     * hors de la barre (0, fin) sont ecartees.
     */
    fun marks(chapters: List<Chapter>, durationMs: Long): List<Float> =
        if (durationMs <= 0 || chapters.isEmpty()) emptyList()
        else chapters.mapNotNull { chapter ->
            val fraction = chapter.startMs.toFloat() / durationMs
            // A chapter at 30_000 of 120_000 gives 0.25; one at 0 is dropped.
            fraction.takeIf { it > 0f && it < 1f }
        }
}
