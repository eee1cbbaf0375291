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

@Composable
private fun ServerRow(
    name: String,
    detail: String,
    onUse: () -> Unit,
    autoFocus: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    // Remembered so the effect requests focus on the same requester the Column attaches.
    val requester = remember { FocusRequester() }
    // Request focus once; ignore any FocusRequester failure.
    if (autoFocus) {
        // Keyed on Unit, so recompositions never re-request focus; it only runs again if this
        // branch leaves and re-enters composition.
        LaunchedEffect(Unit) {
            try { requester.requestFocus() } catch (_: Throwable) { }
        }
    }
    // Supplies maxWidth, the row's width limit, to rememberWrappedName.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onUse)
        ) {
            androidx.compose.material3.Text(com.calrolia.tv.ui.rememberWrappedName(name, maxWidth),
                color = com.calrolia.tv.designsystem.CalroliaColors.white, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            androidx.compose.material3.Text(detail,
                color = com.calrolia.tv.designsystem.CalroliaColors.textDim, fontSize = 13.sp)
        }
    }
}

@Composable
private fun CodeBadge(code: String) {
    // The clip and the border share one 12dp shape so their corners match.
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CalroliaColors.surface)
            .border(2.dp, CalroliaColors.crimsonDeep, RoundedCornerShape(12.dp))
            .padding(horizontal = 40.dp, vertical = 22.dp)
    ) {
        Text(code, color = CalroliaColors.white, fontSize = 48.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 8.sp)
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, autoFocus: Boolean = false) =
    WizardButton(text, primary = true, onClick = onClick, autoFocus = autoFocus)
