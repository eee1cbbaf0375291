/*
 * Two title placements, TOP and BOTTOM, whose ordinals are zero and one.
 */
package com.calrolia.tv.ui.placeholder

internal enum class TitleZone { TOP, BOTTOM }
