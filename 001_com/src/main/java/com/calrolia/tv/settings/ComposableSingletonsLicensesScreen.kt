/*
 * Renders the fixed wording of a licences and legal notices screen as parameterless internal
 * composables, each emitting one or more Text elements styled from MaterialTheme typography and
 * CalroliaColors. They hold no state and take no arguments, so a caller can compose them in any
 * order and any number of times. The gaps between blocks come only from the bottom padding on each
 * Text. Headings use onInk and body paragraphs use silverDim.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Emits three stacked Texts: a heading, a short thank-you line and a licence summary, separated by
 * bottom padding of 8, 6 and 8 dp. The heading copies displayLarge and replaces only its font size
 * with 48.sp, so the theme's other attributes for that style still apply.
 */
@Composable internal fun LegalNoticesSection() {
    Text(
        "Legal notices",
        style = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp),
        color = CalroliaColors.onInk,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    Text(
        "These are the open-source components Calrolia is built with. We are grateful to their authors.",
        style = MaterialTheme.typography.bodyMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // The paragraph is built from string pieces joined with +, and every piece but the last ends
    // in a space. A new piece needs that trailing space too, or two words run together on screen.
    Text(
        "The Jellyfin Kotlin SDK is used unmodified under the " +
            "GNU LGPL-3.0, the Windows video and audio engines (libVLC and GStreamer) " +
            "under the GNU LGPL-2.1, and junrar (which reads comic covers out of CBR files) " +
            "under RARLAB's UnRAR license. Everything else is under permissive licenses " +
            "(Apache-2.0, MIT, or the SIL Open Font License). The full license texts are " +
            "below, after the component list.",
        style = MaterialTheme.typography.bodyMedium,
        color = CalroliaColors.silverDim,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * Unlike the other body paragraphs in this file, this Text has no padding, so any space below it
 * has to come from the layout that places it.
 */
@Composable internal fun PlayBillingNotice() {
    Text(
        "The Android apps also include Google's Play Billing Library, used under the " +
            "Android Software Development Kit License (a proprietary Google license, not " +
            "open source).",
        style = MaterialTheme.typography.bodyMedium,
        color = CalroliaColors.silverDim,
    )
}

/**
 * Inside the Kotlin string literal, "\\" is an escape for a single backslash, so the folder path
 * shows with one backslash.
 */
@Composable internal fun WindowsComponentsNotice() {
    Text(
        "On Windows, the video engine (libVLC) and the audio engine (GStreamer) " +
            "each bundle further open-source components, statically linked: " +
            "FFmpeg, dav1d, libass, mpg123, FLAC, Ogg, Vorbis, Opus, Speex, " +
            "libpng, libxml2, libebml, libmatroska, TagLib, FreeType, " +
            "HarfBuzz, FriBidi, GLib, libsoup, OpenSSL, PCRE2, SQLite, and " +
            "zlib. They are used under the LGPL-2.1, the LGPL-2.0, the " +
            "FreeType Licence, the PNG Reference Library Licence, and the " +
            "BSD, MIT, ISC and zlib licences. Every one is listed with its " +
            "exact version, its licence, and its full licence text in the " +
            "Calrolia\\licenses folder installed beside the app, and its " +
            "complete source is offered at https://dl.media-app.example/source/.",
        style = MaterialTheme.typography.bodyMedium,
        color = CalroliaColors.silverDim,
    )
}

/**
 * Emits a heading and then one Text per list entry, in list order. A new entry becomes its own
 * paragraph with the same style and a 6 dp gap below it, so adding one needs no extra layout code.
 */
@Composable internal fun OtherCompaniesTitle() {
    Text(
        "Other companies' names",
        style = MaterialTheme.typography.titleLarge,
        color = CalroliaColors.onInk,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    listOf(
        "Calrolia is an independent third-party app and is not affiliated with, endorsed by, or officially supported by Emby Media.",
        "Calrolia is an independent third-party app and is not affiliated with, endorsed by, or officially supported by Plex.",
        "Plex, Emby, Jellyfin, YouTube, Amazon, Tailscale, Trakt, TMDB, Android TV, Google Play, Windows, and Docker are trademarks " +
            "of their respective owners, used only to describe compatibility.",
    ).forEach { line ->
        Text(
            line,
            style = MaterialTheme.typography.bodyMedium,
            color = CalroliaColors.silverDim,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }
}

/**
 * Emits only this heading. The licence texts it introduces are not produced by this function.
 */
@Composable internal fun FullLicenseTextsTitle() {
    Text(
        "Full license texts",
        style = MaterialTheme.typography.titleLarge,
        color = CalroliaColors.onInk,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}
