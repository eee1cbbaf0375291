@file:JvmName("ServerIdentityKt")

package com.calrolia.tv.server

import com.calrolia.tv.setup.backendDisplayName
import com.calrolia.tv.source.BackendKind

/** The product name the Calrolia server reports about itself. */
const val CALROLIA_SERVER_PRODUCT_NAME: String = "CalroliaServer"

/**
 * The kind to show for a server: Calrolia when the product name is exactly
 * [CALROLIA_SERVER_PRODUCT_NAME] (ignoring case), Jellyfin when the product name contains
 * "Jellyfin", otherwise taken from the backend [kind] (Jellyfin for any other kind).
 */
fun serverDisplayKind(productName: String?, kind: BackendKind): ServerDisplayKind {
    // A null or blank product becomes empty, which matches neither name check, so the backend kind
    // decides.
    val product = productName?.trim().orEmpty()
    return when {
        // The exact Calrolia match comes before the Jellyfin substring match, and this order must
        // stay in step with serverDisplayKindLabel so kind and label agree.
        product.equals(CALROLIA_SERVER_PRODUCT_NAME, ignoreCase = true) -> ServerDisplayKind.CALROLIA
        // A substring match, ignoring case, so a product such as "Jellyfin Server" counts.
        product.contains(ServerDisplayKind.JELLYFIN.label, ignoreCase = true) -> ServerDisplayKind.JELLYFIN
        // Any backend kind other than Emby or Plex falls through to Jellyfin.
        kind == BackendKind.EMBY -> ServerDisplayKind.EMBY
        kind == BackendKind.PLEX -> ServerDisplayKind.PLEX
        else -> ServerDisplayKind.JELLYFIN
    }
}

/** The product noun to show: the Calrolia or Jellyfin label when the product name says so,
 * otherwise the backend's display name for [kind]. */
fun serverDisplayKindLabel(productName: String?, kind: BackendKind): String {
    // The same checks in the same order as serverDisplayKind, so the label matches the kind for
    // Calrolia and Jellyfin products.
    val product = productName?.trim().orEmpty()
    return when {
        product.equals(CALROLIA_SERVER_PRODUCT_NAME, ignoreCase = true) -> ServerDisplayKind.CALROLIA.label
        product.contains(ServerDisplayKind.JELLYFIN.label, ignoreCase = true) -> ServerDisplayKind.JELLYFIN.label
        else -> backendDisplayName(kind)
    }
}

/** The host behind a URL, without an `https://` or `http://` scheme and trailing slashes. */
fun prettyServerHost(url: String): String =
    url.removePrefix("https://").removePrefix("http://").trimEnd('/')
