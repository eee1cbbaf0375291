/*
 * Provides two composables: a badge that shows a code string in large, widely spaced type inside a
 * rounded, bordered panel, and a primary-button shortcut that passes its text, click handler and
 * auto-focus flag to WizardButton with primary fixed to true. The two share no state and can be
 * called in any order.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Clip comes before background so the surface colour fills only the 12 dp rounded shape. The
 * border reuses the same radius so the outline matches the fill, and padding comes last so it sits
 * inside the border.
 */
@Composable
internal fun CodeBadge(code: String) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CalroliaColors.surface)
            .border(2.dp, CalroliaColors.crimsonDeep, RoundedCornerShape(12.dp))
            .padding(horizontal = 40.dp, vertical = 22.dp)
    ) {
        // The code is shown exactly as passed, with 8 sp letter spacing between characters at 48
        // sp. An empty string leaves only the padded frame.
        Text(code, color = CalroliaColors.white, fontSize = 48.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 8.sp)
    }
}

/**
 * autoFocus defaults to false and is passed on unchanged, as are text and onClick; only primary is
 * fixed.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, autoFocus: Boolean = false) =
    WizardButton(text, primary = true, onClick = onClick, autoFocus = autoFocus)
