/*
 * Renders a centered failure message for the detail screen, with every size multiplied by the
 * scale factor s, and, only when a retry callback is supplied, a focused "Try again" button below
 * it.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp

/**
 * Muted text color used for the failure message.
 */
private val Dim = Color(0xCCC5C5C5)

@Composable
internal fun LoadFailed(message: String, onRetry: (() -> Unit)?, font: FontFamily, s: Float) {
    // Remembered so the same requester survives recomposition and stays attached to the button's
    // modifier.
    val retryFocus = remember { FocusRequester() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Font size and line height both scale with s, so s = 1.5 gives 48sp text.
            Text(message, color = Dim, fontSize = (32f * s).sp, fontFamily = font,
                lineHeight = bodyLineHeightSp(32f * s).sp)
            // With a null callback only the message appears and no focus request is made.
            if (onRetry != null) {
                Spacer(Modifier.height((28f * s).dp))
                // The focus effect below is keyed on Unit, so it runs once when the button enters
                // composition; runCatching absorbs the exception requestFocus throws if the
                // requester is not yet attached.
                ActionButton("Try again", primary = true, onClick = onRetry, font = font,
                    scale = s, modifier = Modifier.focusRequester(retryFocus), showIcon = false)
                // Move focus to the retry button once it is shown
                LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
            }
        }
    }
}
