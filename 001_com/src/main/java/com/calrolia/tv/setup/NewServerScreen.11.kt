/*
 * Small private handlers that write one screen edit each into shared state: text and media paths
 * into NewServerState, layout positions into PasteReading, and focus into a MutableState. The plan
 * handlers build a new ConfirmPlan from the one passed in and store it as state.plan.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Replaces the media path at position i in place.
 */
private fun setMediaPath(state: NewServerState, i: Int, it: String) { state.mediaPaths[i] = it }

/** Remembers where the paste step sits on screen. */
private fun setPasteStepCoordinates(reading: PasteReading, it: LayoutCoordinates) {
    reading.step = it
}

/** Remembers where the pasted file card sits on screen. */
private fun setPasteFileCoordinates(reading: PasteReading, it: LayoutCoordinates) {
    reading.card = it
}

/** The pasted file card only takes focus when the keys drive the screen. */
private fun setPasteFileCanFocus(input: InputModeManager, properties: FocusProperties) {
    properties.canFocus = input.forKeys()
}

/**
 * Only isFocused is kept, so focus held by a child of the card does not count.
 */
private fun onPasteFileFocusChanged(focused: MutableState<Boolean>, it: FocusState) {
    setPasteFileFocused(focused, it.isFocused)
}

private fun setFindingAddress(state: NewServerState, it: String) {
    state.address = it
}

private fun setOwnerServerName(state: NewServerState, it: String) {
    state.serverName = it
}

private fun setOwnerAdminName(state: NewServerState, it: String) {
    state.adminName = it
}

/**
 * The plan passed in should be the current state.plan, because any newer plan is overwritten by
 * the result.
 */
private fun setRenamedPlan(state: NewServerState, plan: ConfirmPlan, i: Int, it: String) {
    state.plan = plan.rename(i, it)
}

private fun setRetypedPlan(state: NewServerState, plan: ConfirmPlan, i: Int, it: LibraryTyping.LibraryKind) {
    state.plan = plan.changeType(i, it)
}

private fun setIncludedPlan(state: NewServerState, plan: ConfirmPlan, i: Int, it: Boolean) {
    state.plan = plan.setIncluded(i, it)
}

/**
 * Writing to the MutableState lets Compose readers of the flag recompose.
 */
private fun setPasteFileFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}
