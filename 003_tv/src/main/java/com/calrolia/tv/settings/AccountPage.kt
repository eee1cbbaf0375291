/*
 * Builds the account settings page in Compose. The page collects the account state and, keyed on
 * whether it is signed in, shows either the sign-in rows (emailed code, then pairing this device)
 * or the signed-in rows (unlock offer, pair-a-device panel, device list, sign out and delete).
 * Each action launches in a composition-scoped coroutine and puts the returned message into a
 * `line` state, which is drawn as a status line; a null message means the call went through. Sign
 * out and delete first go through a `confirm` state, which swaps the rows for a question and two
 * answers.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.remote.AccountDeviceRow
import com.calrolia.tv.remote.AccountPairing
import com.calrolia.tv.remote.AccountState
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.DeviceList
import com.calrolia.tv.remote.RevokeOutcome
import com.calrolia.tv.remote.accountDeviceActivityLine
import com.calrolia.tv.remote.accountDeviceName
import com.calrolia.tv.setup.AnywhereCopy
import kotlinx.coroutines.launch

/**
 * The Calrolia account page: sign in with the emailed code, or pair this device with a code made on
 * another ([pairing]); once signed in, the unlock offer ([openInBrowser] gets the checkout page),
 * creating a code for another device, the signed-in devices, sign out and delete (each after a
 * confirmation).
 */
@Composable
fun CalroliaAccountPage(account: CalroliaAccount, openInBrowser: (String) -> Unit, pairing: AccountPairing? = null) {
    // Until the flow first emits, the page is drawn from a default AccountState().
    val state by account.state.collectAsState(AccountState())
    val wraps = LocalSettingsFocusWraps.current
    // Keying on signedIn throws away every state remembered inside (email, code, sentTo, line,
    // devices, confirm) whenever it flips, so each side starts fresh.
    key(state.signedIn) {
        // Signing in or out swaps the rows: the new first row takes the page's first anchor and the focus.
        remember { wraps?.rearm() }
        // The effect reruns with each key change; runCatching keeps a focus request that cannot be
        // served from crashing the page.
        LaunchedEffect(Unit) { runCatching { wraps?.first?.requestFocus() } }
        if (state.signedIn) SignedIn(account, state, openInBrowser, pairing) else SignIn(account, pairing)
    }
}

@Composable
private fun SignIn(account: CalroliaAccount, pairing: AccountPairing?) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sentTo by remember { mutableStateOf<String?>(null) }
    var line by remember { mutableStateOf<String?>(null) }
    PasswordField("Email", email, masked = false) { email = it }
    if (sentTo == null) {
        SettingsActionRow(SettingsCopy.SIGN_IN_ROW, {
            // requestCode returns null on success, and only then is sentTo set, which moves the
            // form to the code step; the trimmed address is kept because the calls trim it too.
            scope.launch { line = account.requestCode(email); if (line == null) sentTo = email.trim() }
        }, hint = SettingsCopy.SIGN_IN_HINT)
    } else {
        StatusLine("We sent a code to $sentTo.", warning = false)
        PasswordField("Code", code, autoFocus = true, masked = false) { code = it }
        // sentTo is non-null in this branch; the code is verified against the address it was sent
        // to, not whatever the still-editable email field now holds.
        SettingsActionRow("Sign in", { scope.launch { line = account.verify(sentTo!!, code) } })
        // The old code is cleared before asking again, so it is not sent along with the new one.
        SettingsActionRow("Send a new code", { scope.launch { code = ""; line = account.requestCode(sentTo!!) } })
    }
    // Every non-null line on this side is a failure message, so it is always drawn as a warning.
    line?.let { StatusLine(it, warning = true) }
    if (pairing != null) {
        SettingsGroupHeader(PairCopy.PAIR_THIS_PC_ROW)
        PairThisDevicePanel(pairing)
    }
}

@Composable
private fun SignedIn(account: CalroliaAccount, state: AccountState, openInBrowser: (String) -> Unit, pairing: AccountPairing?) {
    val scope = rememberCoroutineScope()
    var line by remember { mutableStateOf<String?>(null) }
    var devices by remember { mutableStateOf<DeviceList?>(null) }
    var confirm by remember { mutableStateOf<String?>(null) }
    // The entitlement is refreshed first, and its message is dropped here. Until list() returns,
    // devices stays null and the rows show "Loading…".
    LaunchedEffect(Unit) { account.refresh(); devices = account.devices.list() }
    SettingsInfoRow("Signed in as", state.email.orEmpty())
    SettingsGroupHeader("Watch from anywhere")
    StatusLine(AnywhereCopy.offerPrice(state.entitled), warning = false)
    if (!state.entitled) {
        SettingsActionRow(SettingsCopy.UNLOCK_ROW, {
            // A null result means the browser opened, and CHECKOUT_OPENED is shown. Any other
            // result is shown after "Open this page to finish:".
            scope.launch { line = account.unlock(openInBrowser)?.let { "Open this page to finish: $it" } ?: CHECKOUT_OPENED }
        }, hint = SettingsCopy.UNLOCK_ROW_HINT)
        // refresh keeps the entitlement it reads, so once it is true the state flow hides these
        // two rows.
        SettingsActionRow("I've paid - check again", { scope.launch { line = account.refresh() } })
    }
    pairing?.let { PairADevicePanel(it) }
    SettingsGroupHeader("Signed-in devices")
    StatusLine(SettingsCopy.SIGNED_IN_DEVICES, warning = false)
    when (val d = devices) {
        is DeviceList.Known -> d.devices.forEach { row -> DeviceRow(row) {
            scope.launch {
                // A successful revoke sets line to null, which clears any earlier message.
                line = when (val out = account.devices.revoke(row.sessionId)) {
                    RevokeOutcome.Revoked -> null
                    RevokeOutcome.CurrentDevice -> "To end this device's session, sign out."
                    is RevokeOutcome.Protected -> out.message
                    is RevokeOutcome.Unreachable -> out.message
                    // Both outcomes mean this device no longer holds a working session.
                    RevokeOutcome.SessionRejected, RevokeOutcome.SignedOut -> "Sign in again."
                }
                // The list is fetched again after every outcome, so the rows show what the control
                // plane now holds.
                devices = account.devices.list()
            }
        } }
        is DeviceList.Unreachable -> StatusLine(d.message, warning = true)
        null -> StatusLine("Loading…", warning = false)
        else -> StatusLine("The devices can't be listed right now.", warning = true)
    }
    SettingsGroupHeader(SettingsCopy.CALROLIA_ACCOUNT_GROUP)
    // confirm is SIGN_OUT, DELETE or null; only the first two swap the rows for a question.
    when (confirm) {
        SIGN_OUT -> {
            StatusLine(SettingsCopy.SIGN_OUT_QUESTION + " " + SettingsCopy.SIGN_OUT_CONSEQUENCE, warning = true)
            // confirm is cleared before the call, so the question disappears as soon as the answer
            // is pressed.
            SettingsActionRow(SettingsCopy.SIGN_OUT_YES, { scope.launch { confirm = null; line = account.signOut() } }, destructive = true)
            // Focus lands on the keeping answer, so a press right after opening the question does
            // not confirm it.
            SettingsActionRow(SettingsCopy.SIGN_OUT_KEEP, { confirm = null }, autoFocus = true)
        }
        DELETE -> {
            StatusLine("Delete your Calrolia account? Its devices are signed out and its unlock is gone.", warning = true)
            SettingsActionRow("Yes, delete the account", { scope.launch { confirm = null; line = account.deleteAccount() } }, destructive = true)
            SettingsActionRow("Keep the account", { confirm = null }, autoFocus = true)
        }
        else -> {
            SettingsActionRow(SettingsCopy.SIGN_OUT_ROW, { confirm = SIGN_OUT })
            // The same check as deleteAccount makes, so the delete row appears only where that
            // call would not answer DELETE_NOT_HERE.
            if (state.offersAccountDeletion(holdsAwayBundle = false)) {
                SettingsActionRow(SettingsCopy.DELETE_ACCOUNT_ROW, { confirm = DELETE }, destructive = true)
            } else {
                StatusLine(SettingsCopy.DELETE_ACCOUNT_PAIRED_NOTE, warning = false)
            }
        }
    }
    // Only the checkout message is drawn as plain status; every other message is a warning.
    line?.let { StatusLine(it, warning = it != CHECKOUT_OPENED) }
}

@Composable
private fun DeviceRow(row: AccountDeviceRow, onRemove: () -> Unit) {
    // The activity line is computed against the clock at each composition.
    val activity = accountDeviceActivityLine(row, System.currentTimeMillis())
    // The current device is shown as an info row with no remove action; its session ends through
    // sign out.
    if (row.current) SettingsInfoRow(accountDeviceName(row), activity)
    else SettingsActionRow("Remove ${accountDeviceName(row)}", onRemove, hint = activity)
}

/**
 * These values are only compared against confirm; their text is never shown.
 */
private const val SIGN_OUT = "sign-out"
private const val DELETE = "delete"
private const val CHECKOUT_OPENED = "The checkout opened in your browser. Come back here once it is paid."
