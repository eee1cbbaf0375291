package com.calrolia.tv.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.remote.AwayDevice
import com.calrolia.tv.remote.AwayStatusCopy
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.FunnelProbe
import com.calrolia.tv.remote.RemoteRequest
import com.calrolia.tv.remote.hubIsFresh
import com.calrolia.tv.remote.remoteRequestLine
import kotlinx.coroutines.launch

/**
 * Watch from anywhere's status for the account's home server, and asking the computer at home to
 * switch it on or off ([load] reads it, [request] files the wish; both answer with what now stands).
 */
@Composable
fun RemoteStatusPanel(load: suspend () -> RemoteRequest, request: suspend (DesiredIngress) -> RemoteRequest, mediaServerName: String?) {
    val scope = rememberCoroutineScope()
    var shown by remember { mutableStateOf<RemoteRequest?>(null) }
    var confirmOff by remember { mutableStateOf(false) }
    // Null until probed: the public address is asked only while the row is live and the computer at home has gone quiet.
    var answers by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) { shown = load() }
    LaunchedEffect(shown) {
        val st = (shown as? RemoteRequest.Known)?.state
        answers = st?.takeIf { it.live && !hubIsFresh(it.hubLastSeenAt, System.currentTimeMillis()) }?.let { FunnelProbe.answers(it.funnelHostname) }
    }
    fun ask(mode: DesiredIngress) { confirmOff = false; scope.launch { shown = request(mode) } }
    SettingsGroupHeader("Watch from anywhere")
    when (val r = shown) {
        null -> StatusLine("Loading…", warning = false)
        is RemoteRequest.Known -> {
            StatusLine(remoteRequestLine(r.state, System.currentTimeMillis(), mediaServerName, addressAnswers = answers), warning = r.state.failed)
            val on = (r.state.desired ?: r.state.actual) == DesiredIngress.Funnel
            when {
                !on -> SettingsActionRow("Switch it on", { ask(DesiredIngress.Funnel) }, hint = SettingsCopy.requestRemoteOnHint(false))
                confirmOff -> {
                    StatusLine(SettingsCopy.AWAY_OFF_QUESTION + " " + SettingsCopy.AWAY_OFF_CONSEQUENCE, warning = true)
                    SettingsActionRow(SettingsCopy.AWAY_OFF_YES, { ask(DesiredIngress.Off) }, hint = SettingsCopy.AWAY_OFF_YES_HINT, destructive = true)
                    SettingsActionRow(SettingsCopy.AWAY_OFF_KEEP, { confirmOff = false }, autoFocus = true)
                }
                else -> SettingsActionRow(SettingsCopy.AWAY_OFF_QUESTION.removeSuffix("?"), { confirmOff = true }, hint = SettingsCopy.requestRemoteOffHint(false))
            }
        }
        RemoteRequest.NotEntitled -> StatusLine(AwayStatusCopy.NOT_UNLOCKED, warning = true)
        RemoteRequest.NoHomeServer -> StatusLine(AwayStatusCopy.NOT_SET_UP, warning = false)
        RemoteRequest.SignedOut -> StatusLine("Sign in under Calrolia account to see it here.", warning = false)
        RemoteRequest.SessionRejected -> StatusLine(AwayStatusCopy.sessionExpired(AwayDevice.PC), warning = true)
        is RemoteRequest.Unavailable -> StatusLine(AwayStatusCopy.COULD_NOT_CHECK, warning = true)
    }
}
