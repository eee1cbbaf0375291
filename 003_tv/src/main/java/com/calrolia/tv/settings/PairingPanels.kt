/*
 * Provides two Compose panels around AccountPairing. The first, on a signed-in device, makes a
 * one-time code and shows it as large text and as a QR image. The second redeems a code typed on
 * this device. Each panel keeps its result in remembered state: the made PairCode, or a sentence
 * with an ok flag, which redeemedLine builds from the PairingRedeemed outcome.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.remote.AccountPairing
import com.calrolia.tv.remote.AwayStatusCopy
import com.calrolia.tv.remote.PairCode
import com.calrolia.tv.remote.PairingRedeemed
import com.calrolia.tv.setup.QrCode
import com.calrolia.tv.setup.QrCodeImage
import kotlinx.coroutines.launch

/** Pair a device, on a signed-in device: create a one-time code, shown as text and as a QR code. */
@Composable
fun PairADevicePanel(pairing: AccountPairing) {
    val scope = rememberCoroutineScope()
    // The code stays null until the first press. Once a code has been made, the button offers a
    // new one.
    var made by remember { mutableStateOf<PairCode?>(null) }
    SettingsGroupHeader(PairCopy.PAIR_A_DEVICE_ROW)
    StatusLine(PairCopy.PAIR_A_DEVICE_CAPTION, warning = false)
    SettingsActionRow(if (made is PairCode.Made) PairCopy.MAKE_A_NEW_CODE else PairCopy.MAKE_A_CODE,
        { scope.launch { made = pairing.createCode() } }, hint = PairCopy.MAKE_A_CODE_HINT)
    when (val m = made) {
        is PairCode.Made -> {
            StatusLine(PairCopy.CODE_INSTRUCTION, warning = false)
            Text(m.code, color = CalroliaColors.onInk, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            // The QR is encoded once per payload rather than at every recomposition. A null
            // encoding shows no image, but the text code is still shown.
            remember(m.qrPayload) { QrCode.encode(m.qrPayload) }?.let { QrCodeImage(it, 160.dp, Modifier.padding(start = 4.dp)) }
            StatusLine(PairCopy.CODE_EXPIRES, warning = false)
        }
        is PairCode.Problem -> StatusLine(m.message, warning = true)
        null -> Unit
    }
}

/**
 * Pair this device with a code made on a signed-in one. [onPaired] hears each redeemed code's
 * outcome once it has gone through (signed in, and paired where the home server publishes).
 */
@Composable
fun PairThisDevicePanel(pairing: AccountPairing, onPaired: (PairingRedeemed) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Holds the sentence and whether it counts as success; the flag decides the warning colour.
    var line by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    StatusLine(PairCopy.REDEEM_INSTRUCTION, warning = false)
    PasswordField("Pairing code", code, masked = false) { code = it }
    SettingsActionRow(PairCopy.PAIR_THIS_PC_ROW, {
        scope.launch {
            val out = pairing.redeem(code)
            // Paired and SignedInNotPublishing both count as success, since in each case the
            // device joined the account.
            line = redeemedLine(out) to (out is PairingRedeemed.Paired || out is PairingRedeemed.SignedInNotPublishing)
            // On success the field is cleared and onPaired hears the outcome. On failure the typed
            // code stays so it can be corrected.
            if (line!!.second) { code = ""; onPaired(out) }
        }
    })
    line?.let { (text, ok) -> StatusLine(text, warning = !ok) }
}

/** What a redeemed code did, for the person who typed it. */
fun redeemedLine(out: PairingRedeemed): String = when (out) {
    is PairingRedeemed.Paired -> "This device is paired. Away from home it watches through ${out.funnelHostname}."
    is PairingRedeemed.SignedInNotPublishing -> "This device joined your household's Calrolia account. " +
        (if (out.entitled) AwayStatusCopy.NOT_SET_UP else AwayStatusCopy.NOT_UNLOCKED)
    // Here the code redeemed but the home server refused the device, so a new code is asked for
    // rather than a retry of this one.
    PairingRedeemed.Unverified -> "The code worked, but your server did not accept this device with it. Make a new code and try again."
    is PairingRedeemed.UnknownServerKind -> "Your server is a kind (${out.named}) this version of Calrolia does not know. Update Calrolia, then pair again."
    is PairingRedeemed.Refused -> out.message
    PairingRedeemed.EmptyCode -> "Enter the code from the other device."
}
