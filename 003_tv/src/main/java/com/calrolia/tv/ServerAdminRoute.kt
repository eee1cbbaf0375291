package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.ServerIdentityProbe
import com.calrolia.tv.library.admin.HttpAdminDoors
import com.calrolia.tv.library.admin.HttpLatestVersions
import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.library.admin.LibraryChangeDoors
import com.calrolia.tv.library.admin.ServerAdminPage

/** The owner's server administration over the stored connection's address and token. */
fun serverAdminFlow(
    prefs: AppPrefs,
    doors: LibraryChangeDoors = HttpAdminDoors(DevConfig.clientVersion(MediaSource::class.java.`package`?.implementationVersion)),
): LibraryAdminFlow = LibraryAdminFlow(doors, baseUrl = { prefs.connection()?.serverUrl }, token = { prefs.connection()?.accessToken })

/** The release manifest, at the address the `debug.calrolia.latest_url` setting names, else the published one. */
fun latestVersions(): HttpLatestVersions = HttpLatestVersions(latestReleaseUrl())

/** The owner's "Server settings" page; a member sees it locked. [isOwner] asks the server who is signed in. */
@Composable
fun ServerAdminRoute(prefs: AppPrefs, isOwner: suspend () -> Boolean, onOpenHousehold: (() -> Unit)? = null) {
    var owner by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(prefs) { owner = runCatching { isOwner() }.getOrDefault(false) }
    val flow = remember(prefs) { serverAdminFlow(prefs) }
    val manifest = remember { latestVersions() }
    ServerAdminPage(flow, owner, identity = { ServerIdentityProbe(prefs).refresh(prefs.connection()?.serverUrl) }, latest = manifest::fetch, onOpenHousehold = onOpenHousehold)
}
