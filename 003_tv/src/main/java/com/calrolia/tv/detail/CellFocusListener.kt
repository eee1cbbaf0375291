/*
 * Records its cell's index into shared state when that cell gains focus; losing focus changes
 * nothing.
 */
package com.calrolia.tv.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class CellFocusListener(
    private val index: Int,
    private val focusedIndexState: MutableState<Int>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) focusedIndexState.value = index
    }
}
