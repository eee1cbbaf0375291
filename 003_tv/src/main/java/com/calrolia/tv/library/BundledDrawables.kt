package com.calrolia.tv.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

/** A drawable bundled with the app, by its resource name; null if there is none. */
@Composable
internal expect fun bundledDrawableOrNull(name: String): ImageBitmap?
