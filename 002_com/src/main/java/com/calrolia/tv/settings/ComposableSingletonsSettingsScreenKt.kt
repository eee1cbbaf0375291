/*
 * Holds fixed composable lambdas that draw the settings screen's static text: a large title, a
 * section header with a line of explanation, and three muted notes. Each property stores a
 * parameterless @Composable lambda that the caller runs inside its own composition, and since none
 * reads state, each shows the same text every time. Headings use CalroliaColors.onInk and the
 * notes use silverDim.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors

object ComposableSingletonsSettingsScreenKt {
    /**
     * The annotation pins the getter's JVM name, so renaming this property does not change the
     * name Java callers see. The title takes displayLarge but overrides only its size to 48 sp,
     * keeping the theme's other font settings.
     */
    @get:JvmName("getLambda\$_1772438866\$shared")
    val settingsTitle: @Composable () -> Unit = {
        Text(
            text = "Settings",
            style = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp),
            color = CalroliaColors.onInk,
            modifier = Modifier
                .padding(bottom = 8.dp)
        )
    }

    /**
     * Emits two Text calls with no layout of its own, so the caller's container decides how they
     * are placed; a Column stacks them as header then explanation.
     */
    @get:JvmName("getLambda\$_1753951707\$shared")
    val reachableLibrariesHeader: @Composable () -> Unit = {
        Text(
            text = "Reachable libraries",
            style = MaterialTheme.typography.titleMedium,
            color = CalroliaColors.onInk,
            modifier = Modifier
                .padding(start = 4.dp, top = 4.dp, bottom = 2.dp)
        )
        Text(
            text = "Choose which libraries are reachable when you are away. Personal libraries stay private.",
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silverDim,
            modifier = Modifier
                .padding(start = 4.dp, bottom = 8.dp)
        )
    }

    /**
     * Uses the same 4 dp start indent as the header so the note lines up under the library list's
     * heading.
     */
    @get:JvmName("getLambda\$180971302\$shared")
    val nothingLeavesHomeNote: @Composable () -> Unit = {
        Text(
            text = "Nothing leaves your home unless it is selected above.",
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silverDim,
            modifier = Modifier
                .padding(start = 4.dp)
        )
    }

    /**
     * Top padding of 2 dp sets this note slightly apart from whatever the caller places just above
     * it.
     */
    @get:JvmName("getLambda\$2115894311\$shared")
    val posterArtNote: @Composable () -> Unit = {
        Text(
            text = "Selecting Off keeps the generated poster art for personal videos. Selecting On shows a video-frame style tile instead.",
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silverDim,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
        )
    }

    /**
     * Shares the posterArtNote padding and style, so the two notes look the same on screen.
     */
    @get:JvmName("getLambda\$1110118406\$shared")
    val keepRunningNote: @Composable () -> Unit = {
        Text(
            text = "Off (the default): closing the window quits Calrolia completely. On: it keeps running in the tray, and you quit from the tray icon instead. Leaving it running only matters on the PC that hosts your server - that is what repairs the watch-from-anywhere link if it drops, and merges in what you watched away from home.",
            style = MaterialTheme.typography.labelMedium,
            color = CalroliaColors.silverDim,
            modifier = Modifier
                .padding(start = 4.dp, top = 2.dp)
        )
    }
}
