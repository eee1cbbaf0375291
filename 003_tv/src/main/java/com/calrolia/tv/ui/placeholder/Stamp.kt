package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextLayoutResult

/** Stamped title block: laid-out text inside a rounded box. */
class Stamp(
    val layout: TextLayoutResult,
    val boxTopLeft: Offset,
    val boxSize: Size,
    val cornerPx: Float,
    val textTopLeft: Offset,
)
