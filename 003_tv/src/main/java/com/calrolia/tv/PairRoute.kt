package com.calrolia.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.remote.PairingRedeemed
import com.calrolia.tv.settings.PairThisDevicePanel
import com.calrolia.tv.settings.SettingsActionRow

/**
 * Setup's "Pair with a code", over the control plane at [url]: this device redeems a code made on a
 * signed-in one. Back returns to the wizard; a device paired with a published server goes on to Home.
 */
@Composable
fun PairRoute(url: String, prefs: AppPrefs, s: MediaSource, onBack: () -> Unit, onPaired: () -> Unit) {
    val pairing = remember(url, s) { accountPairing(url, prefs, s) }
    Column(Modifier.fillMaxSize().background(CalroliaColors.Ink).verticalScroll(rememberScrollState()).padding(56.dp).wrapContentWidth(Alignment.Start).widthIn(max = 760.dp)) {
        Text("Pair with a code", color = CalroliaColors.onInk, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 16.dp))
        PairThisDevicePanel(pairing) { if (it is PairingRedeemed.Paired) onPaired() }
        SettingsActionRow("Back", onBack)
    }
}
