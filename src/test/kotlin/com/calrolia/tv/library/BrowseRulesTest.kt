package com.calrolia.tv.library

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.RatingBucket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the wall rests on: rating buckets, the sort blade's ladder, and D-pad routing on the wall. */
class BrowseRulesTest {
    @Test
    fun eachRatingTokenFallsInOneBucketAndUnratedMeansNoTokenAtAll() {
        val tokens = RatingBucket.entries.flatMap { it.ratings }
        assertEquals(tokens.size, tokens.toSet().size)
        assertTrue("NR" in RatingBucket.RPlus.ratings && "UNRATED" in RatingBucket.RPlus.ratings)
        assertTrue(RatingBucket.Unrated.isNoRating && RatingBucket.Unrated.ratings.isEmpty())
        assertEquals(listOf(RatingBucket.Unrated), RatingBucket.entries.filter { it.isNoRating })
    }

    @Test
    fun theSortBladeListsEverySortThenFiltersExceptInMusic() {
        val rows = SortLadder.rows(BrowseSort.Release, BrowseFilter(genre = "Drama"), SortLadder.extra("movies"), music = null)
        assertEquals(BrowseSort.entries.map { it.menuLabel } + "Filters (on)...", rows.map { it.label })
        assertEquals(listOf(BrowseSort.Release.menuLabel, "Filters (on)..."), rows.filter { it.active }.map { it.label })
        assertEquals(BrowseSort.entries.size, SortLadder.extraRowIndex(SortLadder.extra("movies")))
        assertNull(SortLadder.extra("music"))
        assertEquals("Filters...", SortLadder.extraLabel(SortLadder.Extra.Filters, BrowseFilter.None))
    }

    @Test
    fun theDpadWrapsOnlyOnceTheWholeLibraryIsLoaded() {
        // Six columns with the Back card first: index 4 ends the top row; up from it wraps to the same column of the last row, clamped to the last item.
        assertEquals(WallRoute.To.Search, WallRoute.up(4, 6, loaded = 15, total = 15, chipPresent = true, searchPresent = true))
        assertEquals(WallRoute.To.Chip, WallRoute.up(4, 6, loaded = 15, total = 15, chipPresent = true))
        assertEquals(WallRoute.To.Cell(14), WallRoute.up(4, 6, loaded = 15, total = 15, chipPresent = false))
        assertEquals(WallRoute.To.Stay, WallRoute.up(4, 6, loaded = 12, total = 15, chipPresent = false))
        assertEquals(WallRoute.To.Cell(5), WallRoute.up(11, 6, loaded = 15, total = 15, chipPresent = false))
        // Down from the last row wraps to the top, snapped; a short row below clamps to the last item.
        assertEquals(WallRoute.To.Cell(1, snapTop = true), WallRoute.down(13, 6, loaded = 15, total = 15))
        assertEquals(WallRoute.To.Stay, WallRoute.down(13, 6, loaded = 15, total = 40))
        assertEquals(WallRoute.To.Cell(14), WallRoute.down(10, 6, loaded = 15, total = 15))
    }
}
