package com.calrolia.tv.ui.placeholder

/** Single speck of a noise field; position given as canvas fractions. */
class Speck(val xF: Float, val yF: Float, val rVb: Float, val alpha: Float)
