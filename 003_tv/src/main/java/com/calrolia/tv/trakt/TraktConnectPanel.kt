/*
 * Draws the rounded card for a Trakt device-code sign-in, and what it shows depends entirely on
 * the TraktConnect state passed in. Idle draws nothing. Requesting shows one waiting line. Showing
 * gives a QR code of the verification address, then the address as text and the user code.
 * Finished shows TraktCopy.pollLine for the poll result, or a generic "could not reach Trakt" line
 * when that returns null; it is in silver only for an Approved poll and in crimson otherwise.
 */
package com.calrolia.tv.trakt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.QrCode
import com.calrolia.tv.setup.QrCodeImage

@Composable
fun TraktConnectPanel(state: TraktConnect, modifier: Modifier = Modifier) {
    // Nothing to show until a connect flow has started.
    if (state is TraktConnect.Idle) return
    // One shape is shared by the background and the border so the outline follows the same rounded
    // corners as the fill.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here: the first padding adds an 8dp gap outside the card, before the
    // background is drawn. The last padding, after the border, insets the content inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(CalroliaColors.surface, shape = shape)
            .border(1.dp, CalroliaColors.outline, shape = shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Connect Trakt",
            style = MaterialTheme.typography.titleMedium,
            color = CalroliaColors.onInk,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // Idle has already returned above, so its branch does nothing. Finished picks its text
        // colour by checking whether the poll is Approved.
        when (state) {
            TraktConnect.Idle -> {}
            TraktConnect.Requesting -> {
                Text(
                    text = "Getting a code from trakt.tv...",
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silver,
                )
            }
            is TraktConnect.Showing -> {
                Text(
                    text = "Point your phone's camera at the square, or open the address below " +
                        "on any computer. Then type the code in.",
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silver,
                )
                Spacer(Modifier.height(14.dp))
                // Keyed on the verification address, so the QR matrix is encoded once per address.
                // A recomposition that keeps the same code reuses the cached matrix instead of
                // encoding again.
                val matrix = remember(state.code.verificationUrl) {
                    QrCode.encode(state.code.verificationUrl)
                }
                // QrCode.encode can return null. In that case a text hint takes the image's place,
                // and the address printed below still lets the user finish.
                if (matrix != null) {
                    QrCodeImage(matrix, 200.dp)
                } else {
                    // Never block on a failed encode, the address below is
                    // always there to type.
                    Text(
                        text = "Open the address below on your phone or computer.",
                        style = MaterialTheme.typography.labelMedium,
                        color = CalroliaColors.silver,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // The address is always printed as text, whether or not the QR image rendered.
                Text(
                    text = state.code.verificationUrl,
                    style = MaterialTheme.typography.titleMedium,
                    color = CalroliaColors.onInk,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Your code",
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silverDim,
                )
                // The wide letter spacing keeps each character of the user code distinct for
                // someone copying it from across the room.
                Text(
                    text = state.code.userCode,
                    style = MaterialTheme.typography.headlineSmall,
                    color = CalroliaColors.crimsonBright,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 6.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Waiting for you to approve it on trakt.tv...",
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silverDim,
                )
            }
            is TraktConnect.Finished ->
                Text(
                    text = TraktCopy.pollLine(state.poll)
                        ?: "Calrolia could not reach Trakt just now. Try again in a moment.",
                    style = MaterialTheme.typography.titleMedium,
                    color =
                        if (state.poll is TraktDevicePoll.Approved) CalroliaColors.silver
                        else CalroliaColors.crimsonBright,
                )
        }
    }
}
