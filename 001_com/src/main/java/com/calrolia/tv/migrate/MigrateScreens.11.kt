/*
 * Renders the preview stage of a migration from the controller's current preview: matched counts
 * and how they matched, optional counts, an expandable list of unmatched titles with reasons, then
 * the action buttons. Whether the unmatched list is open lives in controller state and is flipped
 * by toggleUnmatched. The final buttons either start the run through onRun or return through
 * controller.back().
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.PrimaryButton
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton

// The counts, the optional notes, the list of unmatched titles and the action buttons.
@Composable
internal fun PreviewStageBody(
    controller: MigrationController,
    onRun: () -> Unit,
) {
    val state = controller.state
    // With no preview in state the early return leaves this stage empty.
    val p = state.preview ?: return

    StepBody(p.headline())
    Spacer(Modifier.height(14.dp))
    Fact("Matched", "${p.totalMatched} of ${p.sourceItems} titles")
    Fact("  by a metadata id", p.matchedByProviderId.toString())
    Fact("  by file name", p.matchedByFilename.toString())
    Spacer(Modifier.height(10.dp))
    // Each optional fact appears only when its count is above zero.
    if (p.wouldSetWatched > 0) Fact("Would be marked watched", p.wouldSetWatched.toString())
    if (p.wouldSetResume > 0) Fact("Would keep their place", p.wouldSetResume.toString())
    if (p.rewatchCountsKept > 0) {
        Fact("Rewatch counts kept", p.rewatchCountsKept.toString())
    }
    if (p.alreadyCorrect > 0) Fact("Already up to date here", p.alreadyCorrect.toString())
    if (p.belowThreshold > 0) Fact("Under a minute in, skipped", p.belowThreshold.toString())
    p.placementNote()?.let {
        Spacer(Modifier.height(12.dp))
        StepBody(it)
    }
    if (p.unmatched > 0) {
        Spacer(Modifier.height(12.dp))
        // With 5 unmatched and 2 watched but absent, this reads "5 not found on this server (2 of
        // them had watch history)."
        StepBody(
            "${p.unmatched} not found on this server" +
                if (p.watchedButAbsent > 0) " (${p.watchedButAbsent} of them had watch history)." else ".",
        )
        Spacer(Modifier.height(8.dp))
        WizardButton(
            if (state.unmatchedExpanded) "Hide the list" else "Show the list",
            false,
            { controller.toggleUnmatched() },
        )
        if (state.unmatchedExpanded) {
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The year is added in parentheses only when it is non-null, and each reason text
                // depends on the source product.
                p.unmatchedRows.forEach { row ->
                    Fact(
                        row.title + (row.year?.let { " ($it)" } ?: ""),
                        row.reasonText(p.sourceProduct),
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    // Running is offered only when the preview would write something; otherwise the lone Back
    // button takes focus.
    if (p.totalWrites > 0) {
        PrimaryButton("Bring it across", onRun, autoFocus = true)
        Spacer(Modifier.height(10.dp))
        WizardButton("Not now", false, { controller.back() })
    } else {
        WizardButton("Back", false, { controller.back() }, autoFocus = true)
    }
}
