/*
 * Two screens of a migration flow that both read from a MigrationController. OfferStage picks its
 * branch from controller.sourceRows: with no rows it offers a direct accept button, otherwise it
 * hands over to SourceChooser along with a callback that scrolls the opening paragraphs back into
 * view. GuideStage shows guide text and a button that calls controller.back(). Both screens pass
 * one remembered closing line to the "Not now" button (as its trigger) and to the Disclaimer below
 * it.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.PrimaryButton
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton
import kotlinx.coroutines.launch

/**
 * The offer screen: explains what would move, then either offers to bring the watch history
 * across or, when there are sources to pick from, shows the source chooser.
 */
@Composable
internal fun OfferStage(controller: MigrationController, onSkip: () -> Unit) {
    // Keyed on controller, so a new controller gets a fresh requester. It is attached to the
    // Column below, so bringIntoView targets both opening paragraphs.
    val opening = remember(controller) { BringIntoViewRequester() }
    val rows = controller.sourceRows
    val scope = rememberCoroutineScope()

    Column(Modifier.bringIntoViewRequester(opening)) {
        StepBody(
            "If you are moving from ${controller.headingSourceName}, Calrolia can bring your " +
                "watch history across - what you have finished, where you stopped, and how many " +
                "times you watched it."
        )
        Spacer(Modifier.height(10.dp))
        StepBody(
            "Nothing is changed until you have seen exactly what would move."
        )
    }
    Spacer(Modifier.height(28.dp))
    // Zero source rows shows the accept button; one or more rows shows the chooser instead.
    if (rows.isEmpty()) {
        val closing = rememberClosingLine()
        // The click lambda is remembered per controller, so the same instance is passed on each
        // recomposition.
        PrimaryButton(
            "Bring my watch history",
            onClick = remember(controller) { { controller.accept() } },
            autoFocus = true,
        )
        Spacer(Modifier.height(12.dp))
        // The skip button gets closing.trigger, and the Disclaimer on the next line gets the same
        // closing value.
        WizardButton("Not now", false, onSkip, closing.trigger)
        Disclaimer(controller.disclaimer, closing)
    } else {
        // When the first source row takes focus, the opening paragraph is scrolled back into view.
        val reveal: () -> Unit = remember(scope, opening) {
            {
                // bringIntoView suspends, so it runs in a coroutine launched on the composition's
                // scope rather than inside the callback itself.
                scope.launch { opening.bringIntoView() }
            }
        }
        SourceChooser(controller, onSkip, reveal)
    }
}

/** Moving from Jellyfin is done with the guide rather than from this screen. */
@Composable
internal fun GuideStage(controller: MigrationController, onSkip: () -> Unit) {
    StepBody(
        "Moving from Jellyfin moves the whole household at once - the people who watch, what each of them is allowed to see, and everything everybody has already watched."
    )
    Spacer(Modifier.height(10.dp))
    StepBody(
        "That is more than a watch history, so it is done step by step with the guide rather than from this screen."
    )
    Spacer(Modifier.height(18.dp))
    StepBody(MigrateGuide.whereToFindIt())
    Spacer(Modifier.height(28.dp))
    // This calls back() rather than accept(), and autoFocus puts focus here first.
    WizardButton(
        "Choose another server",
        false,
        remember(controller) { { controller.back() } },
        autoFocus = true,
    )
    Spacer(Modifier.height(10.dp))
    // This pairs the button and the disclaimer through one closing value, the same way as
    // OfferStage.
    val closing = rememberClosingLine()
    WizardButton("Not now", false, onSkip, closing.trigger)
    Disclaimer(controller.guideDisclaimer, closing)
}
