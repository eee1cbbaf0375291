/*
 * Fixed wording for the open-source notices page: a thanks line, a summary of which licenses cover
 * which components, a heading and statements that the app is independent of two named server
 * makers, and a line saying the listed marks belong to their owners. Every value is a compile-time
 * string constant, so the page reads them directly and the text is inlined wherever it is used.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Copy for the open-source notices page.
 */
@StabilityInferred(parameters = 1)
object LegalNoticesCopy {

    const val INTRO_THANKS =
        "These are the open-source components Calrolia is built with. We are grateful to their authors."

    /**
     * This text says the full license texts appear below the component list, so the page must
     * render them in that order for it to stay true.
     */
    const val INTRO_LICENSES =
        "The Jellyfin Kotlin SDK is used unmodified under the GNU LGPL-3.0, " +
            "the Windows video and audio engines (libVLC and GStreamer) under the GNU LGPL-2.1, " +
            "and junrar (which reads comic covers out of CBR files) under RARLAB's UnRAR license. " +
            "Everything else is under permissive licenses (Apache-2.0, MIT, or the SIL Open Font License). " +
            "The full license texts are below, after the component list."

    const val OTHER_COMPANIES_HEADING = "Other companies' names"

    const val INDEPENDENT_OF_EMBY =
        "Calrolia is an independent third-party app and is not affiliated with, " +
            "endorsed by, or officially supported by Emby Media."

    const val INDEPENDENT_OF_PLEX =
        "Calrolia is an independent third-party app and is not affiliated with, " +
            "endorsed by, or officially supported by Plex."

    const val TRADEMARKS =
        "Plex, Emby, Jellyfin, YouTube, Amazon, Tailscale, Trakt, TMDB, Android TV, " +
            "Google Play, Windows, and Docker are trademarks of their respective owners, " +
            "used only to describe compatibility."
}
