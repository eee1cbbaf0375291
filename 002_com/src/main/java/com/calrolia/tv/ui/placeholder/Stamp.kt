package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextLayoutResult

/**
 * A laid-out text label drawn inside a rounded box: the box position and size, its corner radius, and where the
 * text sits.
 */
class Stamp(val layout: TextLayoutResult, val boxTopLeft: Offset, val boxSize: Size, val cornerPx: Float, val textTopLeft: Offset)
