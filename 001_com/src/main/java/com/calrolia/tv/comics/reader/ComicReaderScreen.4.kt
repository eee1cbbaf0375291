/*
 * Shows one comic page full screen, with a page counter overlay. The page's model loads
 * asynchronously from ComicReading.pageModel, and a "Page N" placeholder shows until it arrives.
 * The image content is then passed to the caller's pageDecorator to wrap. The counter reappears
 * whenever chromeTick changes and is hidden again after a delay.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Size
import kotlinx.coroutines.delay

private val White = Color(0xFFFFFFFF)

private val Dim2 = Color(0x99C5C5C5)

/**
 * s multiplies every dp and sp size, so s = 1.5 makes the counter text 39sp. pageDecorator gets
 * the page index and the image content to wrap.
 */
@Composable
internal fun PageView(reading: ComicReading, page: Int, chromeTick: Int, font: FontFamily, s: Float, pageDecorator: @Composable (Int, @Composable () -> Unit) -> Unit) {
    // The state is keyed on reading and page, so turning the page resets it to null and the
    // placeholder returns until the new model loads.
    val model = remember(reading, page) { mutableStateOf<Any?>(null) }
    // When the keys change, the effect for the old page is cancelled.
    LaunchedEffect(reading, page) { model.value = reading.pageModel(page, true) }
    // Show the chrome on every tick, then hide it again after a short delay.
    val chromeVisible = remember { mutableStateOf(true) }
    // Each new tick cancels the running delay, so the 2500 ms countdown starts over.
    LaunchedEffect(chromeTick) { chromeVisible.value = true; delay(2500); chromeVisible.value = false }
    // Measure the pane so the image loads at its display size.
    val window = LocalWindowInfo.current.containerSize
        Box(Modifier.fillMaxSize(),contentAlignment = Alignment.Center) {
            val current = model.value
            if (current != null) {
                pageDecorator.invoke(page){
                    // A zero window size, such as 0x0, becomes 1x1, so the size request stays
                    // positive.
                    val imgW = window.width.coerceAtLeast(1)
                    val imgH = window.height.coerceAtLeast(1)

                        AsyncImage(
                            model = ImageRequest.Builder(LocalPlatformContext.current).data(current).size(Size(imgW, imgH)).build(),
                            contentDescription = null,
                            alignment = Alignment.Center,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }

            } else Text("Page ${page + 1}", color = Dim2, fontSize = (30f * s).sp, fontFamily = font)

            // The counter is 1-based, so page 0 of 12 reads "1 / 12".
            if (chromeVisible.value) Box(
                    Modifier.align(Alignment.BottomEnd).padding((36f * s).dp).clip(RoundedCornerShape((6f * s).dp)).background(Color(0xCC000000)).padding(horizontal = (18f * s).dp, vertical = (8f * s).dp),
                ) { Text("${page + 1} / ${reading.pageCount}", color = White, fontSize = (26f * s).sp, fontFamily = font) }

        }
}
