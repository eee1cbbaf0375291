/*
 * Renders a full-screen sign-in prompt for a household member and picks a numeric PIN lane or a
 * password lane from the MemberSecret value. Each lane keeps its typed value in remembered local
 * state and passes it to onSubmit only when the user submits. The caller owns the busy flag, the
 * status line and the navigation callbacks. In the PIN lane, pad clicks and remote key presses
 * both go through the shared type helper, which caps the length at MAX_PIN, and the Watch action
 * stays disabled below MIN_PIN. PadKey and FlatAction each track their own focus flag to switch
 * their fill and outline colours.
 */
package com.calrolia.tv.members

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.WizardTextField

/**
 * Inclusive PIN length bounds: Watch becomes enabled at 4 digits, and type stops appending at 10,
 * so an 11th press is dropped.
 */
internal const val MIN_PIN = 4
internal const val MAX_PIN = 10

/**
 * The sign-in gate for a member who has a secret set. A PIN member gets a focusable on-screen pad
 * that also takes digits from the remote's number keys; a password member types into a
 * [WizardTextField].
 */
@Composable
fun MemberSecretScreen(
    member: HouseholdMemberRow,
    secret: MemberSecret,
    busy: Boolean,
    /** An optional status line shown above the lane when it is not blank. */
    actionLine: String?,
    onSubmit: (String) -> Unit,
    /** Offers a password instead of the PIN. Null hides it. */
    onUsePasswordInstead: (() -> Unit)?,
    onCancel: () -> Unit,
) {
    // The ink-coloured Box fills the whole screen behind the scrolling content.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(CalroliaColors.ink),
    ) {
        // verticalScroll lets the title, pad and actions scroll when together they are taller than
        // the display.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 64.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A bounded column so the keypad never stretches too wide on a big display.
            Column(
                modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title follows the secret kind: PIN uses pinTitle, and every other
                // MemberSecret value uses passwordTitle.
                Text(
                    text = if (secret == MemberSecret.PIN) MemberCopy.pinTitle(member.name) else MemberCopy.passwordTitle(member.name),
                    style = MaterialTheme.typography.displayLarge.copy(fontSize = 26.sp),
                    color = CalroliaColors.onInk,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // A null or whitespace-only status line draws nothing, so no empty crimson row or
                // its bottom padding takes up space.
                if (!actionLine.isNullOrBlank()) {
                    Text(
                        actionLine,
                        style = MaterialTheme.typography.labelMedium,
                        color = CalroliaColors.crimsonBright,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                // Only PIN gets the pad, and every other secret kind falls through to the password
                // lane. Because each lane remembers its own state, switching secret removes that
                // lane from composition and discards what was typed.
                if (secret == MemberSecret.PIN) {
                    PinLane(busy = busy, onSubmit = onSubmit)
                } else {
                    PasswordLane(busy = busy, onSubmit = onSubmit)
                }
                Spacer(Modifier.height(10.dp))
                // A secondary escape, shown only when a handler is given.
                onUsePasswordInstead?.let { secondary ->
                    FlatAction("Use a password instead", onClick = secondary)
                    Spacer(Modifier.height(8.dp))
                }
                // "Someone else" is always shown and does not look at busy, so the user can leave
                // while a submit is in flight.
                FlatAction("Someone else", onClick = onCancel)
            }
        }
    }
}

/**
 * Rows of three pad keys for 1 to 9; 0 sits in a separate bottom row beside Delete and Clear.
 */
private val PAD_ROWS: List<List<Char>> = listOf(listOf('1', '2', '3'), listOf('4', '5', '6'), listOf('7', '8', '9'))

/** The on-screen numeric pad, driven from both key clicks and remote number keys. */
@Composable
private fun PinLane(
    busy: Boolean,
    onSubmit: (String) -> Unit,
) {
    // Holds the raw entered digits. remember keeps them across recompositions, and they reset to
    // an empty string each time PinLane enters composition again.
    val digits = remember { mutableStateOf("") }
    // This requester is attached only to the '1' key below, and it is the target of the launched
    // focus request.
    val focus = remember { FocusRequester() }
    // Land the remote's focus on the first digit so buttons and number keys work immediately.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Text(
        "Four to ten digits. The number keys on your remote work too.",
        style = MaterialTheme.typography.labelMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    // The entered digits, masked.
    Text(
        text = if (digits.value.isEmpty()) "" else "● ".repeat(digits.value.length).trim(),
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 26.sp),
        color = CalroliaColors.onInk,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(CalroliaColors.surface)
                .padding(horizontal = 20.dp, vertical = 6.dp),
    )
    Spacer(Modifier.height(10.dp))

    // Remote number keys and buttons both feed the same handlers. Digit and delete keys are caught
    // before the focused pad key sees them.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Digits are recognised by the event's character rather than its key code. Any
                    // key that produces a digit goes through type and obeys the MAX_PIN cap.
                    // Returning true consumes the event, so the focused pad key never acts on it
                    // as well.
                    val ch = ev.utf16CodePoint.toChar()
                    when {
                        ch.isDigit() -> {
                            type(digits, ch)
                            true
                        }
                        // Backspace and Delete both remove the last digit. dropLast on an empty
                        // string returns an empty string, so pressing them with nothing entered
                        // has no effect.
                        ev.key == Key.Backspace || ev.key == Key.Delete -> {
                            digits.value = digits.value.dropLast(1)
                            true
                        }
                        else -> false
                    }
                },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each inner list becomes one Row of weighted PadKeys, giving a three-by-three grid for 1
        // to 9.
        PAD_ROWS.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the '1' key carries the focus requester, and every other key gets a plain
                // Modifier.
                row.forEach { d ->
                    val mod = if (d == '1') Modifier.focusRequester(focus) else Modifier
                    PadKey(label = d.toString(), modifier = mod) { type(digits, d) }
                }
            }
        }
        // The bottom row also has three weighted keys, so its widths line up with the digit rows
        // above.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The on-screen 0 goes through type just as a remote digit does, so it is capped in
            // the same way.
            PadKey("0") { type(digits, '0') }
            // This matches the Backspace/Delete handling above, so on-screen and remote deletes
            // behave the same.
            PadKey("Delete") { digits.value = digits.value.dropLast(1) }
            // Clear empties the whole entry at once. There is no remote-key equivalent in the
            // preview handler.
            PadKey("Clear") { digits.value = "" }
        }
    }

    Spacer(Modifier.height(10.dp))
    // Enabled only when not busy and at least MIN_PIN digits are present: with "123" it is
    // disabled, and with "1234" it is enabled. The digits are not cleared after submitting.
    FlatAction("Watch", onClick = { onSubmit(digits.value) }, enabled = !busy && digits.value.length >= MIN_PIN)
}

/** The passphrase lane: a password text field and a submit action. */
@Composable
private fun PasswordLane(
    busy: Boolean,
    onSubmit: (String) -> Unit,
) {
    // Holds the typed password. Unlike the PIN lane, there is no length limit or minimum.
    val password = remember { mutableStateOf("") }
    // The field's onDone submits the same current value as the Watch button, so the remote's
    // keyboard "done" key signs in without moving focus.
    WizardTextField(
        value = password.value,
        onValueChange = { password.value = it },
        onDone = { onSubmit(password.value) },
        placeholder = "Password",
        secret = true,
        autoFocus = true,
    )
    Spacer(Modifier.height(10.dp))
    // Only busy gates this action, so an empty password can still be submitted.
    FlatAction("Watch", onClick = { onSubmit(password.value) }, enabled = !busy)
}

/**
 * Shared append step for both pad clicks and remote digits. At MAX_PIN characters it silently
 * ignores more input: "1234567890" plus '5' stays "1234567890".
 */
private fun type(
    digits: MutableState<String>,
    d: Char,
) {
    if (digits.value.length < MAX_PIN) digits.value = digits.value + d
}

/**
 * One keypad key: a clickable Box that fills crimson with a bright outline while focused. All pad
 * keys weigh equally so the rows tile a uniform grid.
 */
@Composable
private fun RowScope.PadKey(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A per-key focus flag updated by onFocusChanged. It picks the crimson fill and bright border
    // while focused, and the surfaceVariant fill and outline border otherwise.
    val focused = remember { mutableStateOf(false) }
    // weight(1f) needs RowScope, which is why PadKey is a RowScope extension. The caller's
    // modifier comes first, so the '1' key's focusRequester is attached to this Box.
    Box(
        modifier =
            modifier
                .weight(1f)
                .onFocusChanged { focused.value = it.isFocused }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .clip(RoundedCornerShape(10.dp))
                .background(if (focused.value) CalroliaColors.crimson else CalroliaColors.surfaceVariant)
                .border(2.dp, if (focused.value) CalroliaColors.crimsonBright else CalroliaColors.outline, RoundedCornerShape(10.dp))
                .padding(vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is centred and bold at 20sp, whether it is a single digit or a word such as
        // Delete.
        Text(
            label,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            color = CalroliaColors.onInk,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A full-width action with a bright outline while focused; dimmed and not clickable when disabled.
 */
@Composable
private fun FlatAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // A focus flag for this action alone. It switches the background and border colours but leaves
    // the text colour alone.
    val focused = remember { mutableStateOf(false) }
    // The text colour reflects only enabled: silverDim marks a disabled action, while
    // clickable(enabled = false) ignores clicks.
    Text(
        label,
        style = MaterialTheme.typography.titleMedium,
        color = if (enabled) CalroliaColors.onInk else CalroliaColors.silverDim,
        textAlign = TextAlign.Center,
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { focused.value = it.isFocused }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .clip(RoundedCornerShape(10.dp))
                .background(if (focused.value) CalroliaColors.surfaceVariant else CalroliaColors.surface)
                .border(2.dp, if (focused.value) CalroliaColors.crimsonBright else CalroliaColors.outline, RoundedCornerShape(10.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp),
    )
}
