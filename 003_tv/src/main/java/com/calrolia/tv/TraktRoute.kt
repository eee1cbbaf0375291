package com.calrolia.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.settings.SettingsActionRow
import com.calrolia.tv.settings.SettingsInfoRow
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.trakt.TraktConnect
import com.calrolia.tv.trakt.TraktConnectPanel
import com.calrolia.tv.trakt.TraktController
import com.calrolia.tv.trakt.TraktCopy
import com.calrolia.tv.trakt.TraktGraph
import com.calrolia.tv.trakt.TraktHosts
import com.calrolia.tv.trakt.TraktLink
import com.calrolia.tv.trakt.TraktSettingsUi
import com.calrolia.tv.trakt.TraktWiring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The program's Trakt graph, at the hosts the setting names; null when this build baked in no Trakt app. */
fun programTrakt(prefs: AppPrefs): TraktGraph? =
    TraktWiring.create(prefs, appVersion(), CoroutineScope(SupervisorJob() + Dispatchers.IO), hosts = TraktHosts.fromSetting())

/** [bundle] with its playback scrobbled through [trakt]; the bundle itself when there is no graph. */
fun withTrakt(bundle: MediaSourceBundle, trakt: TraktGraph?): MediaSourceBundle = trakt?.let {
    MediaSourceBundle(
        bundle.sessionProvider, bundle.catalog,
        it.decorate(bundle.playback) { id -> bundle.catalog.itemDetail(id) ?: error("no item $id") },
        bundle.setupFlow, bundle.audio, bundle.comicCovers, bundle.comicReader,
    )
} ?: bundle

/** The Trakt group of the Playback page: the link's state, Connect (its code and QR while it polls) or Disconnect. */
@Composable
fun TraktSettingsGroup(controller: TraktController) {
    LaunchedEffect(controller) { controller.refresh() }
    val link by controller.link.collectAsState()
    val connect by controller.connect.collectAsState()
    val ui = TraktSettingsUi(link, connect)
    Text(TraktCopy.GROUP_TITLE, color = CalroliaColors.onInk)
    TraktCopy.statusLine(ui.link)?.let { SettingsInfoRow(TraktCopy.GROUP_TITLE, it) }
    when {
        ui.link is TraktLink.Connected -> SettingsActionRow(TraktCopy.DISCONNECT_ACTION, controller::disconnect, hint = TraktCopy.DISCONNECT_HINT, destructive = true)
        ui.connect is TraktConnect.Showing || ui.connect is TraktConnect.Requesting ->
            SettingsActionRow(TraktCopy.CONNECT_CANCEL, controller::cancelConnect)
        else -> SettingsActionRow(TraktCopy.CONNECT_ACTION, { controller.clearConnect(); controller.beginConnect() }, hint = TraktCopy.CONNECT_HINT)
    }
    TraktConnectPanel(ui.connect)
}
