package com.calrolia.tv.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The light margin a scanner needs around the symbol, in modules. */
private const val QUIET_ZONE_MODULES = 4

/**
 * Draws [matrix] (from [QrCode.encode]) as a square [size] wide: dark modules on a white ground,
 * with the quiet zone around the symbol, so a phone can scan it off the screen.
 */
@Composable
fun QrCodeImage(matrix: QrMatrix, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val cells = matrix.size + QUIET_ZONE_MODULES * 2
        val cell = this.size.minDimension / cells
        drawRect(Color.White)
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix[x, y]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + QUIET_ZONE_MODULES) * cell, (y + QUIET_ZONE_MODULES) * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}
