package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrolia.tv.members.AddProfileScreen
import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSecretScreen
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileNameInput
import com.calrolia.tv.members.ProfilePopover
import com.calrolia.tv.members.ProfileStage

import kotlinx.coroutines.launch

/**
 * "You're in. Who's watching?" — lets the household pick who is watching. Reuses
 * [ProfilePopover]/[AddProfileScreen]/[MemberSecretScreen]: a member the user is
 * already signed in as is tapped straight through; anyone else is picked via [ProfileFlow].
 */
@Composable
fun WhoIsWatchingPanel(
    flow: ProfileFlow,
    signedInAs: String?,
    onContinue: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    StepColumn(Alignment.CenterHorizontally) {
        StepTitle("You're in. Who's watching?", center = true)
        Spacer(Modifier.height(12.dp))
        // The list counts as loading only while there is neither a household nor a load error.
        ProfilePopover(
            rows = flow.rows,
            loading = flow.household == null && flow.loadError == null,
            loadError = flow.loadError,
            actionLine = flow.actionLine,
            busy = flow.busy,
            onPick = { row ->
                if (isAlreadySignedInAs(row, signedInAs)) onContinue()
                else scope.launch { flow.pick(row) }
            },
            onAdd = { flow.startAdd() },
            // The wizard's body scrolls already: the picker's own scrolling list needs a bounded height inside it.
            modifier = Modifier.heightIn(max = 420.dp),
        )
    }
}

/**
 * The takeover screens for [ProfileFlow.stage]: a member needing their own secret,
 * or the add-a-member form.
 */
@Composable
fun WhoIsWatchingTakeover(
    flow: ProfileFlow,
    nameInput: ProfileNameInput,
) {
    // Launched submits run in a scope tied to this composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    when (flow.stage) {
        ProfileStage.SECRET -> {
            // If no member is chosen in the secret stage, this takeover draws nothing.
            val row = flow.chosen ?: return
            MemberSecretScreen(
                member = row,
                secret = flow.secretLane,
                busy = flow.busy,
                actionLine = flow.actionLine,
                onSubmit = { s -> scope.launch { flow.submit(s) } },
                onUsePasswordInstead = if (flow.offersPasswordInstead) { { flow.usePasswordInstead() } } else null,
                onCancel = { flow.cancelSecret() },
            )
        }
        ProfileStage.ADD -> {
            AddProfileScreen(
                name = flow.typedName,
                onName = flow::typeName,
                input = nameInput,
                busy = flow.busy,
                actionLine = flow.actionLine,
                canSubmit = flow.canSubmitName,
                onSubmit = { scope.launch { flow.submitAdd() } },
                onCancel = { flow.cancelAdd() },
            )
        }
        // Nothing is drawn here in the list stage.
        ProfileStage.LIST -> { /* panel handles this stage */ }
    }
}

/**
 * With no signed-in id nothing matches, so every tap goes through the profile flow.
 */
fun isAlreadySignedInAs(row: HouseholdMemberRow, signedInAs: String?): Boolean =
    signedInAs != null && bareMemberId(row.id) == bareMemberId(signedInAs)

/**
 * Hyphens are dropped and case folded so differently formatted ids compare equal, for example
 * "A1-B2" and "a1b2" both become "a1b2".
 */
fun bareMemberId(id: String): String = id.replace("-", "").lowercase()
