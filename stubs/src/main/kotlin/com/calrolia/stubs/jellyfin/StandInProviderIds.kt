// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file reads a title's ids at the metadata providers (TMDB, TheTVDB, IMDb) from its Kodi-style .nfo
// (`<uniqueid type="tmdb">…</uniqueid>`), as Jellyfin does, and serves them as the item's ProviderIds.
package com.calrolia.stubs.jellyfin

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.w3c.dom.Element

/** `ProviderIds`: each `<uniqueid>` of the .nfo under Jellyfin's provider name ("tmdb" becomes "Tmdb"); blank ones are left out. */
internal fun JsonObjectBuilder.putProviderIds(root: Element) {
    val nodes = root.getElementsByTagName("uniqueid")
    putJsonObject("ProviderIds") {
        (0 until nodes.length).map { nodes.item(it) as Element }.forEach { id ->
            val type = id.getAttribute("type").trim()
            val value = id.textContent.trim()
            if (type.isNotEmpty() && value.isNotEmpty()) put(type.lowercase().replaceFirstChar(Char::uppercase), value)
        }
    }
}
