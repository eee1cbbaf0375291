/*
 * Orders pairs descending by their Long second value, ignoring the first component.
 */
package com.calrolia.tv.comics

import kotlin.comparisons.compareValues

private class PageSizeDescending<T> : Comparator<Pair<T, Long>> {
                override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) =
                    compareValues(b.second, a.second) // largest second first
            }
