package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail

/**
 * Opaque white, used for the folder title.
 */
private val White = Color(0xFFFFFFFF)

/**
 * Near-black base colour, drawn at 0.82 alpha as the backdrop so what lies behind the overlay
 * stays faintly visible.
 */
private val Ink = Color(0xFF0A0B0D)

/**
 * Grey at alpha 0x99 (about 60% opacity), used for the secondary item-count line.
 */
private val Dim2 = Color(0x99C5C5C5)

// Folder overlay: dimmed backdrop, title, item count and a grid of the folder's children.
@Composable
internal fun FolderView(
    detail: MediaDetail,
    children: List<MediaCard>,
    onOpenChild: (MediaCard) -> Unit,
    font: FontFamily,
    s: Float,
) {
    // Emitted before the Column, so in a stacking parent the backdrop sits beneath the title and
    // grid.
    Box(modifier = Modifier.fillMaxSize().background(Ink.copy(alpha = 0.82f)))
    // Every size is multiplied by s; for example, s = 1.5 gives 120dp side padding and 144dp top
    // padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(start = (80f * s).dp, top = (96f * s).dp, end = (80f * s).dp, bottom = (40f * s).dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(detail.title.uppercase(), color = White, fontSize = (40f * s).sp, fontFamily = font)
        Spacer(Modifier.height((6f * s).dp))
        // The count comes straight from the list size, so an empty folder shows "0 ITEMS" above
        // the Empty status.
        Text("${children.size} ITEMS", color = Dim2, fontSize = (24f * s).sp, fontFamily = font)
        Spacer(Modifier.height((24f * s).dp))
        if (children.isEmpty()) {
            StatusText("Empty", font, s)
        } else {
            // Always six columns whatever s is, so each column's width follows the width left
            // after padding.
            LazyVerticalGrid(columns = GridCells.Fixed(6), modifier = Modifier.fillMaxSize()) {
                // Passes the grid's LazyGridScope as an explicit argument so the helper can add
                // its cells to this grid.
                folderGridItems(children, onOpenChild, font, s, this)
            }
        }
    }
}
