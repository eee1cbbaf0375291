package com.calrolia.tv.update

import com.calrolia.tv.library.admin.LatestVersions
import com.calrolia.tv.library.admin.LocalVersions
import com.calrolia.tv.library.admin.UpdatePart
import com.calrolia.tv.library.admin.UpdateWhisper
import java.net.URI

/** A newer release of this app: its [version], and the [page] it is published on. */
data class ReleaseOffer(val version: String, val page: String)

/**
 * What this copy is offered from the release manifest at [manifestUrl] ([latest] reads it),
 * running [running]. A store install is offered the store's release ([StoreUpdate.offer]); this
 * desktop copy is no store install, so it is offered the app's own release when the manifest
 * names a newer one than [running] ([UpdateWhisper]): its installer, named beside the manifest,
 * is the page. Null when nothing newer is out, the manifest cannot be read, or [running] is no
 * version (a development build).
 */
suspend fun releaseOffer(manifestUrl: String, running: String, latest: suspend () -> LatestVersions?): ReleaseOffer? {
    val manifest = latest() ?: return null
    val hub = UpdateWhisper.offers(LocalVersions(hub = running), manifest).firstOrNull { it.what == UpdatePart.HUB } ?: return null
    val page = runCatching { URI(manifestUrl).resolve(hub.downloadName ?: ".").toString() }.getOrNull() ?: return null
    return ReleaseOffer(hub.to, page)
}
