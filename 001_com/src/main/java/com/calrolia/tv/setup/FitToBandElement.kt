package com.calrolia.tv.setup

import androidx.compose.ui.node.ModifierNodeElement

/**
 * The element carrying the reading. update(node) writes the new reading into the same
 * FitToBand instance instead of creating a new node.
 */
internal data class FitToBandElement(val reading: PasteReading) :
    ModifierNodeElement<FitToBand>() {

    override fun create(): FitToBand = FitToBand(reading)

    override fun update(node: FitToBand) {
        // Because this is a data class, an element with an equal reading skips this update.
        node.reading = reading
    }
}
