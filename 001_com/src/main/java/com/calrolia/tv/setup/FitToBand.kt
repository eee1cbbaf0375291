package com.calrolia.tv.setup

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.relocation.bringIntoView

/**
 * Relocation node that passes a child's bring-into-view request on to its
 * parent after [reading] has fitted the requested rect to the band.
 */
internal class FitToBand(
    var reading: PasteReading,
) : Modifier.Node(), BringIntoViewModifierNode {
    override suspend fun bringIntoView(
        childCoordinates: LayoutCoordinates,
        boundsProvider: () -> Rect?,
    ) {
        // Taken before the suspending call; it throws if this node is not attached.
        val band = requireLayoutCoordinates()
        bringIntoView {
            // No rect means nothing to fit.
            boundsProvider()?.let { mine ->
                // Child-local → band-local.
                val intoBand = band.localPositionOf(childCoordinates, Offset.Zero)
                reading.fitToBand(mine.translate(intoBand))
            }
        }
    }
}
