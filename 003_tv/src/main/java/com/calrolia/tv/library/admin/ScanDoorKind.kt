package com.calrolia.tv.library.admin

/** One flavour of folder scanning; choose it through [ScanDoor.kindFor]. */
enum class ScanDoorKind {
    /** Calrolia's own server. */
    NATIVE,

    /** A compatible server (Jellyfin or Emby). */
    COMPAT,
}
