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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.WizardTextField

/**
 * Add-a-profile screen. The caller picks how the name is entered:
 *
 *  - [ProfileNameInput.Grid] renders the on-screen [ProfileNameKeyboard]
 *    grid driven with the d-pad.
 *  - [ProfileNameInput.Field] renders a text field the name is typed
 *    straight into, with a short explanation of what a profile is.
 */
@Composable
fun AddProfileScreen(
    name: String,
    onName: (String) -> Unit,
    input: ProfileNameInput,
    busy: Boolean,
    actionLine: String?,
    //Whether the current name may be submitted; "Add the profile" is
    //disabled otherwise.
    canSubmit: Boolean,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    //Only the grid uses it: stepping up out of the keyboard lands on
    //"Add the profile".
    val submitFocus = remember { FocusRequester() }
    Box(
        Modifier.fillMaxSize().background(CalroliaColors.ink),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content scrolls so it stays reachable when the screen is too short for it.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 64.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The form is capped at 720dp wide and centred by the outer column.
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Add a profile",
                    color = CalroliaColors.onInk,
                    style = MaterialTheme.typography.displayLarge.copy(fontSize = 26.sp),
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                //What a profile is, shown only with the text field.
                if (input == ProfileNameInput.Field) {
                    Text(
                        text = "A profile keeps its own shows, its own place in them, " +
                            "and its own list. Anybody at home can switch to it; " +
                            "add a PIN later if you want it to ask first.",
                        color = CalroliaColors.silverDim,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                // A blank message is treated the same as none.
                if (!actionLine.isNullOrBlank()) {
                    Text(
                        actionLine,
                        color = CalroliaColors.crimsonBright,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                if (busy) {
                    Text(
                        "Making the profile...",
                        color = CalroliaColors.silverDim,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                when (input) {
                    ProfileNameInput.Field -> {
                        WizardTextField(
                            name,
                            onName,
                            { if (!busy) onSubmit() },
                            "The name this profile goes by",
                            true,
                        )
                        Spacer(Modifier.height(12.dp))
                        // onSubmit is passed directly; enabled = false on the clickable is what
                        // blocks it.
                        FlatAction(
                            "Add the profile",
                            onClick = onSubmit,
                            enabled = !busy,
                            dimmed = !canSubmit,
                        )
                    }
                    ProfileNameInput.Grid -> {
                        //The name the grid is spelling.
                        NameReadout(name)
                        Spacer(Modifier.height(10.dp))
                        //Above the keyboard, so stepping up out of the grid
                        //lands on it. It greys out while the name cannot be
                        //submitted.
                        FlatAction(
                            "Add the profile",
                            onClick = onSubmit,
                            enabled = !busy,
                            dimmed = !canSubmit,
                            focusRequester = submitFocus,
                        )
                        Spacer(Modifier.height(10.dp))
                        NameGrid(name, onName, submitFocus)
                    }
                }
                Spacer(Modifier.height(10.dp))
                FlatAction("Not now", onClick = onCancel)
            }
        }
    }
}

/** The name spelled so far, or a placeholder while it is empty. */
@Composable
private fun NameReadout(name: String) {
    // The placeholder uses the same wording as the text field's label in the Field mode.
    val empty = name.isEmpty()
    Text(
        text = name.ifEmpty { "The name this profile goes by" },
        color = if (empty) CalroliaColors.silverDim else CalroliaColors.onInk,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 22.sp),
        maxLines = 1,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CalroliaColors.surface)
            .padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

/** The on-screen name keyboard driven with the d-pad.
 *
 * The layout is the [ProfileNameKeyboard]'s own rows, so what is drawn and
 * what the keys do stay together: the arrows walk [ProfileNameKeyboard.target],
 * a press applies [ProfileNameKeyboard.press], and a typed character that
 * [ProfileNameKeyboard.accepts] goes straight through [ProfileNameKeyboard.type].
 *
 * @param name the current spelling, resynced into the board state so an
 *   edit made anywhere else is not undone by the grid.
 * @param onName fired with the spelling after every press, typed
 *   character, or backspace.
 * @param exitUp focused when the up key leaves the keyboard.
 */
@Composable
private fun NameGrid(name: String, onName: (String) -> Unit, exitUp: FocusRequester) {
    //The grid remembers which key is focused, and resyncs if the
    //spelling changed underneath it.
    var board by remember { mutableStateOf(ProfileNameKeyboard.Empty) }
    // A name changed from outside is copied into the board with the focused key kept. Without
    // this, the next press would build on a stale spelling and undo the outside edit.
    if (board.name != name) board = board.copy(name = name)

    // There is one requester per key, indexed in the same order the rows are walked below. The
    // rows flattened must therefore match keys in both count and order.
    val requesters = remember { List(ProfileNameKeyboard.Keys.size) { FocusRequester() } }

    // The board focus is updated before focus is requested, so the state still moves if the
    // request throws because the key is not attached yet. This always returns true, so an arrow
    // key is consumed even when the target is the same key.
    fun move(to: NameKeyMove): Boolean {
        val next = board.target(to)
        board = board.withFocus(next)
        runCatching { requesters[next].requestFocus() }
        return true
    }
    fun applyBoard(next: ProfileNameKeyboard) {
        board = next
        onName(next.name)
    }

    // This runs once, when the grid first appears, and puts focus on the first key.
    LaunchedEffect(Unit) {
        runCatching { requesters[0].requestFocus() }
    }

    // The preview handler sees keys before the focused key does. Anything it returns false for,
    // such as the centre or Enter key, falls through to that key's clickable.
    Column(
        Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Keys that produce no character give a code point that is not printable. The check
            // below needs both accepts and code >= 32 so that control characters are never typed.
            val typed = event.utf16CodePoint.toChar()
            when {
                //Stepping up out of the keyboard lands on the button above it.
                event.key == Key.DirectionUp &&
                    board.target(NameKeyMove.Up) > board.focus -> {
                        runCatching { exitUp.requestFocus() }
                        true
                    }
                event.key == Key.DirectionUp -> move(NameKeyMove.Up)
                event.key == Key.DirectionDown -> move(NameKeyMove.Down)
                event.key == Key.DirectionLeft -> move(NameKeyMove.Left)
                event.key == Key.DirectionRight -> move(NameKeyMove.Right)
                //Backspace and Delete remove a character wherever the focus is.
                event.key == Key.Backspace || event.key == Key.Delete -> {
                    applyBoard(board.backspace())
                    true
                }
                //A printable character the keyboard accepts is typed directly.
                ProfileNameKeyboard.accepts(typed) && typed.code >= 32 -> {
                    applyBoard(board.type(typed))
                    true
                }
                else -> false
            }
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The index counts across all rows, so each key's at matches its position in keys and in
        // requesters.
        var index = 0
        for (row in ProfileNameKeyboard.Rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (key in row) {
                    // Each key captures its own index for its focus and press callbacks.
                    val at = index++
                    NameGridKey(
                        key = key,
                        requester = requesters[at],
                        onFocused = { board = board.withFocus(at) },
                        onPress = { applyBoard(board.press(at)) },
                    )
                }
            }
        }
    }
}

/** One cell of the name grid; focus changes its fill and border colour. */
@Composable
private fun RowScope.NameGridKey(
    key: NameKey,
    requester: FocusRequester,
    onFocused: () -> Unit,
    onPress: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // Order matters in this chain: the requester, focus properties and focus observer must come
    // before clickable, which holds the focus target they act on.
    Box(
        Modifier
            .weight(key.span.toFloat())
            .focusRequester(requester)
            //The grid moves focus itself, so the default arrow moves are
            //cancelled.
            .focusProperties {
                // Cancelling the default arrow moves leaves the preview handler as the only thing
                // that moves focus between keys.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
                up = FocusRequester.Cancel
                down = FocusRequester.Cancel
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                // This keeps board.focus in step when focus arrives by any other route, such as
                // the initial request or a click.
                if (state.isFocused) onFocused()
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onPress,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) CalroliaColors.crimson else CalroliaColors.surfaceVariant)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            key.label,
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * An action drawn as a text pill rather than a filled button. Focus
 * brightens its fill and border; a disabled action is drawn dimmed.
 */
@Composable
private fun FlatAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    /** Drawn dimmed while still pressable, so a press can show why it is refused. */
    dimmed: Boolean = !enabled,
    /** Optional requester so callers can move focus onto this action. */
    focusRequester: FocusRequester? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val pill = if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline
    val ink = if (!dimmed) CalroliaColors.onInk else CalroliaColors.silverDim
    Text(
        text = label,
        color = ink,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) CalroliaColors.surfaceVariant else CalroliaColors.surface)
            .border(2.dp, pill, RoundedCornerShape(10.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
    )
}
