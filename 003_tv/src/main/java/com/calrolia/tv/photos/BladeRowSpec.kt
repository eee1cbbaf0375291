package com.calrolia.tv.photos

/**
 * One Slideshow Settings-blade row as the renderer needs it: the formatted
 * label and whether it is the current/active value.
 */
data class BladeRowSpec(val label: String, val active: Boolean)
