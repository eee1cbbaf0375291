package com.calrolia.tv.comics.reader

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Press handler for a page cell: selects the cell's [index]. */
fun PageCellPress(onSelect: (Int) -> Unit, index: Int): suspend PressGestureScope.(Offset) -> Unit =
    { onSelect(index) }
