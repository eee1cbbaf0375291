/*
 * Renders a single-line wizard text input whose text belongs to the caller, while the selection
 * and IME composition stay in local state. Each composition rebuilds the shown value from the
 * caller's text, and a side effect writes any clamped selection back into local state. Edits go
 * out through onValueChange and the Go key through onDone. D-pad up and down move focus between
 * fields, and each focus change rebuilds the local state from the latest caller text.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * The caller must pass each emitted string back in as value, because the field shows only the
 * caller's text. The secret flag switches both the masking and the keyboard type.
 */
@Composable
fun WizardTextField(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholder: String,
    autoFocus: Boolean = false,
    secret: Boolean = false,
) {
    // Drives only the border colour and is written by onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Only its compact flag is read, to choose the padding.
    val metrics = LocalWizardMetrics.current
    val fieldStyle = MaterialTheme.typography.titleMedium
    // - `field` garde la sélection et la composition de l'éditeur. Le texte
    //   affiché est toujours `field.copy(text = value)` : le texte vient du
    //   parent.
    // - `lastText` mémorise la dernière valeur émise au parent (`onValue`) ;
    //   il est réinitialisé quand `value` change.
    var field by remember { mutableStateOf(TextFieldValue(value)) }
    var lastText by remember(value) { mutableStateOf(value) }
    // Read inside onFocusChanged, whose lambda may come from an earlier composition. Reading it
    // here keeps that lambda from seeing an old value.
    val currentValue by rememberUpdatedState(value)
    // TextFieldValue clamps the selection to the new text. With field "abcd", caret at 4, and
    // value "ab", the shown caret is at 2.
    val visibleValue = field.copy(text = value)
    // Rebuilt only when visibleValue changes. After a clamp like the one above, it stores the
    // clamped selection so that field and the display agree again.
    val syncSelection = remember(visibleValue) {
        {
            if (
                visibleValue.selection != field.selection ||
                visibleValue.composition != field.composition
            ) {
                field = visibleValue
            }
        }
    }
    // Runs after each successful composition rather than during it, so writing field here does not
    // change state in the middle of composing.
    SideEffect(syncSelection)
    if (autoFocus) {
        // Nouvel essai une frame plus tard si la demande de focus échoue.
        LaunchedEffect(Unit) {
            // requestFocus throws while the requester is not yet attached to a composed node.
            // Waiting one frame gives the layout time to attach it, and a second failure is
            // ignored. The effect runs once, the first time the field enters composition with
            // autoFocus set.
            runCatching { requester.requestFocus() }.onFailure {
                withFrameNanos { }
                runCatching { requester.requestFocus() }
            }
        }
    }
    // Padding réduit en mode compact.
    // Navigation haut/bas : Down/Up déplacent le focus (Next/Previous en
    // repli) ; l'événement n'est consommé que si le focus a bougé.
    val isCompactField = metrics.compact
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning true consumes the key before the text field sees it. Left, right and
                // every other key return false, so the caret still moves inside the text.
                when (keyEvent.key) {
                    // Tries the geometric direction first and then the linear order, for example
                    // when no field lies directly below.
                    Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down) ||
                        focusManager.moveFocus(FocusDirection.Next)
                    Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up) ||
                        focusManager.moveFocus(FocusDirection.Previous)
                    else -> false
                }
            }
            .clip(RoundedCornerShape(10.dp))
            .background(CalroliaColors.surface)
            .border(
                width = 2.dp,
                color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.outline,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(
                horizontal = if (isCompactField) 14.dp else 20.dp,
                vertical = if (isCompactField) 10.dp else 16.dp,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        val textStyle = fieldStyle.copy(color = CalroliaColors.onInk)
        val cursorBrush = SolidColor(CalroliaColors.crimsonBright)
        val visualTransformation =
            if (secret) PasswordVisualTransformation() else VisualTransformation.None
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
            imeAction = ImeAction.Go,
        )
        // Only Go is handled. It calls onDone without passing the text, so the caller acts on its
        // own value.
        val keyboardActions = KeyboardActions(
            onGo = { onDone() },
        )
        // Every change is stored in field, so caret moves and IME composition survive
        // recomposition even when the text stays the same.
        BasicTextField(
            value = visibleValue,
            onValueChange = { next ->
                val textChanged = next.text != field.text
                field = next
                if (textChanged || next.text != lastText) {
                    // Emits when the text differs from the local copy or from the last emitted
                    // string. A change of caret or composition alone never reaches the caller.
                    lastText = next.text
                    onValueChange(next.text)
                }
            },
            textStyle = textStyle,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            cursorBrush = cursorBrush,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focusState ->
                    focused = focusState.isFocused
                    // Synchronise depuis la valeur la plus à jour (paramètre
                    // composable), pas depuis un état périmé.
                    val current = currentValue
                    val selection = field.selection
                    val composition = field.composition
                    // On entry the caret moves to the end of the caller's text, so "wifi" gives
                    // TextRange(4). A selection is kept only when the local text extends the
                    // caller's text, and it is then clamped: field "abcd" with caret 4 and current
                    // "abc" ends at 3. On exit the old selection stays.
                    val syncedSelection = if (focusState.isFocused) {
                        if (field.text.length > current.length && field.text.startsWith(current)) {
                            selection
                        } else if (field.text.isNotEmpty()) {
                            TextRange(current.length)
                        } else {
                            TextRange(current.length)
                        }
                    } else {
                        selection
                    }
                    // The composition is carried over so that a word still being typed through the
                    // IME keeps its span.
                    field = TextFieldValue(
                        text = current,
                        selection = syncedSelection,
                        composition = composition,
                    )
                },
            decorationBox = { inner ->
                Box {
                    // Checks the caller's value rather than field, so the hint follows the text
                    // actually shown.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = fieldStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = CalroliaColors.inkMuted.copy(alpha = 0.6f),
                        )
                    }
                    // Drawn after the placeholder, so the text and the caret sit on top of the
                    // hint.
                    inner()
                }
            },
        )
    }
}
