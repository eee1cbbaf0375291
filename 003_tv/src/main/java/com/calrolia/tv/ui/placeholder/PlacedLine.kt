package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

/**
 * One measured title line: the [layout] and its canvas-space draw origin [topLeft].
 */
class PlacedLine(
  val layout: TextLayoutResult,
  val topLeft: Offset
)
