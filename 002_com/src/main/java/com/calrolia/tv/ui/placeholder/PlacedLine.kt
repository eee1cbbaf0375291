package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

/**
 * A measured text line and the top-left position it is drawn at.
 */
class PlacedLine(
    val layout: TextLayoutResult,
    val topLeft: Offset,
)
