/*
 * Looks up a bundled drawable by its key in the generated resource map and loads it as an
 * ImageBitmap, returning null without loading anything when the key is absent.
 */
package com.calrolia.tv.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import calrolia.shared.generated.resources.Res
import calrolia.shared.generated.resources.allDrawableResources
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.imageResource

/** JVM: ищет drawable по имени среди сгенерированных ресурсов; null, если такого нет. */
@Composable
internal actual fun bundledDrawableOrNull(name: String): ImageBitmap? {
    @OptIn(ExperimentalResourceApi::class)
    val drawable = Res.allDrawableResources[name] ?: return null
    return imageResource(drawable)
}
