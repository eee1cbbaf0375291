package com.calrolia.tv.ui.placeholder

/**
 * A single noise speck: position as fractions of the cover, radius in viewBox units, and opacity.
 */
class Speck(val xF: Float, val yF: Float, val rVb: Float, val alpha: Float)
