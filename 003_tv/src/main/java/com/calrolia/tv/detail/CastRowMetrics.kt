/*
 * Fixed TV sizes for the cast row: portrait, gap and text sizes.
 */
package com.calrolia.tv.detail

import androidx.compose.ui.unit.dp

object CastRowMetrics {
    val TvPortrait = 110.dp
    val TvGap = 24.dp
    const val TV_NAME_SP = 22f
    const val TV_LINE_SP = 18f
}
