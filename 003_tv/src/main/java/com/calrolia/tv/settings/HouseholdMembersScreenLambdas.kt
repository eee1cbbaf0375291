/*
 * Holds fixed English text for the household members screen as parameterless composable lambdas
 * that keep no state. The title and the button label each emit their own Text with set padding,
 * onInk colour and typography, while the status and mismatch lines only pass a string to Line. A
 * caller can place any of them in a composable slot or invoke it during composition.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors

/** Fixed labels and lines shown on the "Household members" screen. */

internal val householdMembersTitle: @Composable () -> Unit = {
    Text("Household members",
        modifier = Modifier.padding(bottom = 8.dp),
        color = CalroliaColors.onInk,
        style = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp))
}

internal val readingHouseholdLine: @Composable () -> Unit = { Line("Reading your household...") }

internal val pinExplanationLine: @Composable () -> Unit =
    { Line("A PIN is this profile's own lock: anybody at home can switch to the others freely, and this one asks for the digits first. It is not what signs a new device in.") }

internal val doNotMatchLine: @Composable () -> Unit = { Line("Those two do not match.") }

internal val addMemberButtonLabel: @Composable () -> Unit = {
    Text(
        "Add member",
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp),
        color = CalroliaColors.onInk,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Adds a retry prompt for the new password, so it is not interchangeable with doNotMatchLine.
 */
internal val doNotMatchRetryLine: @Composable () -> Unit =
    { Line("Those two do not match. Try the new password again.") }
