/*
 * Lays out the full-screen shell of each setup wizard step and picks its sizes from the window
 * height. WizardScaffold chooses CompactMetrics or RoomyMetrics on every composition and provides
 * the choice through LocalWizardMetrics. It then draws the header, a gap and the step content
 * inside an ink-coloured box. That box catches Back and Escape key presses and calls onBack,
 * except on the Welcome step. Wordmark draws the bundled logo at a given height, or styled text
 * when the logo cannot be loaded.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.library.bundledDrawableOrNull
import androidx.compose.material3.Text

/**
 * Swaps [RoomyMetrics] for [CompactMetrics] below this window height (dp).
 */
private val COMPACT_BELOW = 600.dp

/**
 * The default metrics, used unless the window is shorter than [COMPACT_BELOW].
 */
internal val RoomyMetrics = WizardMetrics(
    edge = 56.dp,
    top = 48.dp,
    headerGap = 14.dp,
    railTextSize = 14.sp,
    lockupHeight = 18.dp,
    titleSize = 24.sp,
    titleGap = 8.dp,
    tabGap = 10.dp,
    body = 14.sp,
    secondary = 12.sp,
    buttonPadH = 18.dp,
    buttonPadV = 10.dp,
    menuItemPadH = 12.dp,
    menuItemPadV = 6.dp,
    menuIcon = 14.dp,
    qrSize = 112.dp,
    qrGap = 12.dp,
)

/**
 * Scaled-down metrics for windows shorter than [COMPACT_BELOW].
 */
internal val CompactMetrics = WizardMetrics(
    edge = 44.dp,
    top = 38.dp,
    headerGap = 11.dp,
    railTextSize = 11.sp,
    lockupHeight = 14.dp,
    titleSize = 19.sp,
    titleGap = 6.dp,
    tabGap = 8.dp,
    body = 11.sp,
    secondary = 9.sp,
    buttonPadH = 14.dp,
    buttonPadV = 8.dp,
    menuItemPadH = 10.dp,
    menuItemPadV = 5.dp,
    menuIcon = 11.dp,
    qrSize = 88.dp,
    qrGap = 10.dp,
    compact = true,
)

/**
 * Hosts one wizard step: the caller passes the current step, its title and its content, and gets
 * Back handling and sizing for free.
 */
@Composable
internal fun WizardScaffold(
    steps: List<WizardStep>,
    step: WizardStep,
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // containerSize is in pixels, so it is converted through the screen density first. For
    // example, 1080 px at density 2.0 gives 540 dp, which is below 600 dp and selects
    // CompactMetrics. The same 1080 px at density 1.0 gives 1080 dp and stays Roomy.
    val windowHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // windowHeight > 0 guard: not yet laid out on the first composition, so stay Roomy then.
    val metrics = if (windowHeight > 0.dp && windowHeight < COMPACT_BELOW) CompactMetrics else RoomyMetrics

    // Welcome and Done are left unnumbered; every other step is shown with its position out of the
    // total.
    val numbered = step != WizardStep.Welcome && step != WizardStep.Done
    Box(
        Modifier
            .fillMaxSize()
            .background(CalroliaColors.ink)
            // Preview phase: Back/Escape is handled here before focused children see it.
            // Welcome has no previous step, so the key is left alone there.
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Back || event.key == Key.Escape) &&
                    step != WizardStep.Welcome
                ) {
                    onBack()
                    // Returning true consumes the key-down, so focused children never see it.
                    true
                } else {
                    // Anything else, including key-up events and Back on Welcome, passes on to
                    // focused children unchanged.
                    false
                }
            },
    ) {
        // Every descendant, header and body alike, reads the same metrics object through
        // LocalWizardMetrics. A change in window height is therefore picked up across the whole
        // tree in one recomposition.
        CompositionLocalProvider(LocalWizardMetrics provides metrics) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = metrics.edge, vertical = metrics.top),
        ) {
            // backFocusable is true only when the compact metrics were chosen, because the check
            // compares against CompactMetrics itself. The total is worked out from the steps list
            // the caller passes in.
            WizardHeader(
                step = step,
                total = WizardStep.total(steps),
                title = title,
                numbered = numbered,
                backFocusable = metrics == CompactMetrics,
                onBack = onBack,
            )
            Spacer(Modifier.height(metrics.headerGap))
            // Content owns the remaining height.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
            ) { WizardScaffoldBody(metrics, content) }
        }
        }
    }
}

/**
 * The Calrolia wordmark: the bundled logo ([height] governs its size), or a Text fallback
 * when the asset is unavailable.
 */
@Composable
internal fun Wordmark(
height: Dp, modifier: Modifier = Modifier) {
    // A null result selects the text fallback below.
    val logo = bundledDrawableOrNull("calrolia_logo")
    if (logo != null) {
        // The aspect ratio keeps the logo's own proportions at the requested height. For example,
        // a 400×100 bitmap at an 18 dp height is drawn 72 dp wide. toFloat makes the division
        // fractional rather than integer.
        Image(
            bitmap = logo,
            contentDescription = "Calrolia",
            modifier = modifier
                .height(height)
                .aspectRatio(logo.width.toFloat() / logo.height),
        )
    } else {
        // The fallback uses a fixed 34 sp size, so the height argument has no effect on this
        // branch.
        Text(
            text = "CALROLIA",
            modifier = modifier,
            color = CalroliaColors.white,
            fontSize = 34.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 8.sp,
        )
    }
}
