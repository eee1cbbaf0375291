@file:JvmName("TextMetricsKt")

package com.calrolia.tv.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle

/**
 * The `lineHeight` multiplier applied to body text relative to its `fontSize`.
 */
const val BODY_LINE_RATIO: Float = 1.25f

/**
 * The `lineHeight` (sp) for a given `fontSize` (sp) at [BODY_LINE_RATIO].
 */
fun bodyLineHeightSp(fontSizeSp: Float): Float = fontSizeSp * BODY_LINE_RATIO

/**
 * Paragraph style with proportional line-height alignment and no trimming.
 */
val CalroliaParagraphStyle: TextStyle = TextStyle(
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Proportional,
        trim = LineHeightStyle.Trim.None,
    ),
)
