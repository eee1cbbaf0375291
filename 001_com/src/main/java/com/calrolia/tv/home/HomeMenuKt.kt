@file:JvmName("HomeMenuKt")

package com.calrolia.tv.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Keeps the value of `known` captured when the rows appeared, so the update row doesn't pop in later.
@Composable
fun rememberHomeUpdateRow(known: Boolean, rowsExist: Boolean): Boolean {
    // Re-read only when rowsExist changes, so later changes to known are ignored until then.
    val atInjection = remember(rowsExist) { known }
    return rowsExist && atInjection
}
