@file:JvmName("BackendKindWireKt")

package com.calrolia.tv.source

/**
 * Read the persisted backend choice back into a [BackendKind].
 *
 * Returns the matching choice (case-insensitively), [BackendKind.JELLYFIN]
 * when the value is missing or blank, or null when the value is not
 * recognized.
 */
fun backendKindFromWire(wire: String?): BackendKind? {
    // Null, empty and whitespace-only input all trim to empty, so each reads back as JELLYFIN
    // rather than null.
    val trimmed = wire?.trim().orEmpty()
    if (trimmed.isEmpty()) return BackendKind.JELLYFIN
    // Ignoring case lets the lowercase wireName() form, such as "plex", match PLEX.
    return BackendKind.entries.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
}

/**
 * [backendKindFromWire], falling back to [BackendKind.JELLYFIN] on an
 * unrecognized value.
 */
fun backendKindOrJellyfin(wire: String?): BackendKind = backendKindFromWire(wire) ?: BackendKind.JELLYFIN

/** The on-the-wire name of this choice. */
fun BackendKind.wireName(): String = name.lowercase()

/**
 * The control plane's server kind for this backend: `"jellyfin"`,
 * `"emby"`, or null for [BackendKind.PLEX].
 */
fun BackendKind.controlPlaneServerKind(): String? = when (this) {
    BackendKind.JELLYFIN -> "jellyfin"
    BackendKind.EMBY -> "emby"
    BackendKind.PLEX -> null
}
