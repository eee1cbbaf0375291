package com.calrolia.tv.comics.reader

/**
 * The pure prefetch window: the pages within [RADIUS] of the current page in both
 * directions, clipped at the volume's edges.
 */
object PagePrefetch {
    // The ±distance warmed around the reading position, clipped at both volume edges.
    const val RADIUS = 2

    /**
     * The clipped window around [current], nearest pages first, with the page in the
     * reading direction ([forward]) ahead of its mirror at each distance. Empty when
     * [current] is outside the volume.
     */
    fun window(current: Int, pageCount: Int, forward: Boolean = true): List<Int> {
        // A current page outside the volume yields nothing instead of a clipped window.
        if (pageCount <= 0 || current !in 0..<pageCount) return emptyList()

        // Reading forward puts the following page first; reading backward mirrors it.
        val near = if (forward) +1 else -1
        val far = -near
        // For current 5 of 10 reading forward this gives [6, 4, 7, 3]. At current 0 it gives [1,
        // 2].
        return buildList(2 * RADIUS) {
            for (step in 1..RADIUS) {
                (current + step * near).takeIf { it in 0..<pageCount }?.also(::add)
                (current + step * far).takeIf { it in 0..<pageCount }?.also(::add)
            }
        }
    }
}
