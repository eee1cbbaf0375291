/*
 * Renders the hosting-choice step of the setup wizard as three stacked rows, each a wizard button
 * with a grey hint beneath it. Selection state belongs to the caller: HostStep only compares each
 * row against `chosen` and reports clicks through onChoose. The highlighted row therefore changes
 * only after the caller passes the new value back in.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * The hosting options. All three are always offered; choosing a PC on a device
 * that cannot host the server adds a note that the setup has to be done from the PC.
 */
@Composable
internal fun HostStep(chosen: ServerHost?, canHostHere: Boolean, onChoose: (ServerHost) -> Unit) {
    StepTitle("Where will your server live?")
    StepBody("It needs to be a machine that stays on, because it is what everybody else in the house watches from.")
    Spacer(Modifier.height(20.dp))

    // Only the NAS row requests autoFocus, so focus starts on the first option even when another
    // host is already chosen.
    HostRow(
        title = "On my NAS",
        hint = "A Synology, TerraMaster, or QNAP with an Intel or AMD processor (ARM models cannot run it), with its Docker app installed.",
        selected = chosen == ServerHost.NAS,
        autoFocus = true,
        onClick = { onChoose(ServerHost.NAS) },
    )
    Spacer(Modifier.height(12.dp))
    HostRow(
        title = "On this PC",
        hint = "Windows, using Docker Desktop. Calrolia does the setup for you.",
        selected = chosen == ServerHost.WINDOWS_PC,
        onClick = { onChoose(ServerHost.WINDOWS_PC) },
    )
    Spacer(Modifier.height(12.dp))
    HostRow(
        title = "On a Linux box",
        hint = "A mini PC, an old laptop, a home server - anything with an Intel or AMD processor and Docker on it.",
        selected = chosen == ServerHost.LINUX,
        onClick = { onChoose(ServerHost.LINUX) },
    )

    // The Windows choice is still accepted and reported through onChoose. This note is only added
    // below the rows, and only while `chosen` is WINDOWS_PC and canHostHere is false.
    if (chosen == ServerHost.WINDOWS_PC && !canHostHere) {
        Spacer(Modifier.height(14.dp))
        StepBody("Setting a server up on a Windows PC is something Calrolia does from the PC itself. Open Calrolia there and start this again, and it will do the whole thing for you.")
    }
}

@Composable
private fun HostRow(title: String, hint: String, selected: Boolean, autoFocus: Boolean = false, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Selection is shown by drawing the chosen row as the primary button; an unchosen row, or
        // every row when `chosen` is null, uses the non-primary style.
        WizardButton(text = title, primary = selected, onClick = onClick, autoFocus = autoFocus)
        Spacer(Modifier.height(4.dp))
        // The small start padding sets the hint text slightly in from the button's edge.
        Text(
            text = hint,
            color = CalroliaColors.silver,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}
