/*
 * Lays out the setup wizard's screens for a TV-style interface and renders the welcome step. The
 * scaffold puts a wordmark in the top-start corner, optional step dots, the step content and a
 * Back button, all aligned within one BoxScope. Numbered steps pin the title at the top and give
 * their content a scroll spec that moves each focused item to the container's leading edge;
 * un-numbered steps centre their content. The welcome step shows only the actions whose callbacks
 * are non-null.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returning the offset unchanged scrolls the item's leading edge to the container start, even if
 * it is already fully visible: an item at offset 120 in a 540 container scrolls by 120.
 */
private object HeadlineHoldBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ): Float = offset
}

private val WizardBandBringIntoView: BringIntoViewSpec = HeadlineHoldBringIntoViewSpec

/**
 * Children are placed by BoxScope alignment, so draw order follows call order: later children
 * (Back button) draw over the full-size content box.
 */
@Composable
private fun BoxScope.wizardScaffoldContent(
    m: WizardMetrics,
    numbered: Boolean,
    steps: List<WizardStep>,
    step: WizardStep,
    onBack: () -> Unit,
    title: String,
    content: @Composable () -> Unit,
) {
    Wordmark(m.logoHeight, Modifier.align(Alignment.TopStart).padding(start = m.logoStart, top = m.logoTop))
    if (numbered) {
        StepDots(
            steps = steps,
            current = step,
            modifier = Modifier.align(Alignment.TopEnd).padding(
                top = if (m.compact) 26.dp else 44.dp,
                end = if (m.compact) 40.dp else 56.dp,
            ),
        )
    }
    // The title column is pinned with its own top padding, while the content box fills the whole
    // area, so content must leave room for the title itself.
    if (numbered) {
        // Numbered steps: title pinned at the top, content laid out with the band's scroll spec.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = m.titleTop)
                .padding(horizontal = m.horizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StepTitle(title, center = false)
        }
        // The spec reaches only scrollables composed inside content; the pinned title keeps the
        // platform's default behaviour.
        CompositionLocalProvider(LocalBringIntoViewSpec provides WizardBandBringIntoView) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = m.horizontal),
            ) {
                content()
            }
        }
    } else {
        // Un-numbered steps: content centered on the screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = m.horizontal),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
    // Welcome is the first screen, so it gets no Back button; every other step, numbered or not,
    // shows one.
    if (step != WizardStep.Welcome) {
        WizardButton(
            text = "Back",
            primary = false,
            onClick = onBack,
            modifier = Modifier.align(Alignment.BottomStart).padding(
                start = m.logoStart,
                bottom = if (m.compact) 24.dp else 40.dp,
            ),
        )
    }
}

@Composable
fun WelcomeStep(
    shell: SetupShell,
    onConnect: () -> Unit,
    onStartNewServer: (() -> Unit)?,
    onLeaveSetup: (() -> Unit)?,
) {
    StepTitle(WelcomeCopy.title(shell), center = true)
    StepBody("Calrolia plays the movies and shows on your own server. Choose how this device joins it.", center = true)
    Spacer(Modifier.height(32.dp))
    PrimaryButton("Connect to your server", onClick = onConnect, autoFocus = true)
    Spacer(Modifier.height(6.dp))
    StepBody("Your household already has a server.", center = true)
    // A null callback hides both the button and its hint line, so callers choose the offered paths
    // by passing null.
    if (onStartNewServer != null) {
        Spacer(Modifier.height(16.dp))
        WizardButton("Set up a new server", primary = false, onClick = onStartNewServer)
        Spacer(Modifier.height(6.dp))
        StepBody(WelcomeCopy.newServerHint(shell), center = true)
    }
    if (onLeaveSetup != null) {
        Spacer(Modifier.height(16.dp))
        WizardButton("Keep the server I have", primary = false, onClick = onLeaveSetup)
    }
}
