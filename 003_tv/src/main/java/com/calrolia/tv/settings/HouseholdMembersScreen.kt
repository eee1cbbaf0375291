package com.calrolia.tv.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.designsystem.CalroliaType

private const val LOADING = "Reading your household..."

/**
 * Household Members. Lists each member of the household with the actions that apply to them,
 * followed by a block for adding a member and a Back action.
 *
 * @param members   the household roster, or null while it is loading (shows a loading line in its place)
 * @param loadError a reason the roster couldn't be read, or null
 * @param busy      true while an action is running, so the actions are paused
 * @param actionLine the one-line outcome of the last action, or null/blank to show nothing
 * @param onSetPassword      set a member's password
 * @param onChangeMyPassword change the caller's own password
 * @param onAddMember        add a member with a name and a starting password
 * @param onRemoveMember     remove a member by profile id
 * @param onSetPin           set a member's lock PIN
 * @param onFreeProfile      take the lock off a member's profile
 * @param onBack             leave the screen
 */
@Composable
fun HouseholdMembersScreen(
    members: List<HouseholdMember>?,
    loadError: String?,
    busy: Boolean,
    actionLine: String?,
    onSetPassword: (targetProfileId: String, newPassword: String) -> Unit,
    onChangeMyPassword: (oldPassword: String, newPassword: String) -> Unit,
    onAddMember: (name: String, password: String) -> Unit,
    onRemoveMember: (memberProfileId: String) -> Unit,
    onSetPin: (
        setterRole: String,
        setterProfileId: String?,
        newPin: String?,
    ) -> Unit = { _, _, _ -> },
    onFreeProfile: (targetProfileId: String) -> Unit = {},
    onBack: () -> Unit,
) {
    val scroll = rememberScrollState()
    // Remembered so that the requester attached to the title is the same one the entry effect
    // calls after recompositions.
    val titleFocus = remember { FocusRequester() }
    // Focus the title on entry; a failed request is ignored.
    LaunchedEffect(Unit) { runCatching { titleFocus.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.Ink),
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // away with it rather than framing the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 80.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Capped at 820dp and centred by the outer column. Narrower screens get the full width
            // less the 80dp side padding.
            Column(
                modifier = Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth(),
            ) {
                // This is the target of the entry focus request. Without the focusRequester
                // modifier the request has nothing to land on and is dropped.
                Stop(first = true, modifier = Modifier.focusRequester(titleFocus)) {
                    Text(
                        text = "Household members",
                        style = CalroliaType.DisplayStyle,
                        color = CalroliaColors.TextPrimary,
                    )
                }
                // The outcome of the last action, in one line. Blank is skipped.
                if (!actionLine.isNullOrBlank()) {
                    Stop { Text(
                        text = actionLine,
                        style = CalroliaType.BodyStyle,
                        color = CalroliaColors.TextSecondary,
                    ) }
                }

                when {
                    // The error wins over the roster: if both are set, only the error line shows
                    // and no member rows are drawn.
                    loadError != null -> Stop { Text(
                        text = loadError,
                        style = CalroliaType.BodyStyle,
                        color = CalroliaColors.TextSecondary,
                    ) }
                    // Null means the roster is still loading. This is separate from an empty list.
                    members == null -> Stop { Text(
                        text = LOADING,
                        style = CalroliaType.BodyStyle,
                        color = CalroliaColors.TextSecondary,
                    ) }
                    else -> {
                        // An empty roster draws no rows and no message, so the add block follows
                        // the title directly.
                        members.forEach { member ->
                            MemberRow(
                                member = member,
                                busy = busy,
                                onSetPassword = onSetPassword,
                                onChangeMyPassword = onChangeMyPassword,
                                onRemoveMember = onRemoveMember,
                                onSetPin = onSetPin,
                                onFreeProfile = onFreeProfile,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                // The add block and Back stay visible whether the roster is loading, failed or
                // empty. Only busy pauses adding.
                AddMemberBlock(busy, onAddMember)
                Spacer(Modifier.height(20.dp))

                Action("Back", onClick = onBack, lastStop = true)
            }
        }
    }
}
