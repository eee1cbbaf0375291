/*
 * Lays out the phone-handoff step of server setup as one row: a QR image for the link when
 * encoding succeeds, then a text column that explains the handoff and offers setting up on the
 * television instead. Choosing the television hands control back to the caller through
 * onHereInstead.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Shows a QR code for [link] beside the steps for setting up from a phone,
 * with a button for setting up on this television instead.
 */
@Composable
internal fun HandoffStep(link: String, onHereInstead: () -> Unit) {
    // Encoded once per link; a null result leaves the QR code out.
    val matrix = remember(link) { QrCode.encode(link) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        if (matrix != null) {
            QrCodeImage(matrix, size = 216.dp)
            // The gap lives inside the same branch as the image, so without a QR code the text
            // column starts at the row's left edge with no empty space before it.
            Spacer(modifier = Modifier.width(28.dp))
        }
        // Weight 1 gives the column whatever width is left after the 216dp image and 28dp gap, so
        // long text wraps inside the row.
        Column(modifier = Modifier.weight(1f)) {
            StepTitle("Set it up from your phone")
            StepBody(
                "Setting up a server wants a keyboard. Scan this to open the " +
                    "steps on your phone: install Calrolia there and choose " +
                    "Set up a new server.",
            )
            Spacer(modifier = Modifier.height(12.dp))
            StepBody("Or open this on your phone:")
            // This address is fixed text and does not come from the link parameter.
            MonoCard("mediahub.example/setup")
            Spacer(modifier = Modifier.height(10.dp))
            StepBody(
                "The code opens a page and carries nothing else. No password, " +
                    "no account, and nothing about your home is in it.",
            )
            Spacer(modifier = Modifier.height(16.dp))
            WizardButton(
                "Set it up on this television",
                false,
                onHereInstead,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The 4dp start padding sets this caveat slightly in from the button above it.
            Text(
                text = "It works, but every folder name has to be typed with the remote.",
                color = CalroliaColors.silver,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}
