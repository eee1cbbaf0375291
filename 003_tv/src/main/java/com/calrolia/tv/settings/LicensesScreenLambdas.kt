/*
 * Supplies the static text blocks of the legal notices screen as parameterless composable lambdas
 * with no state. licensesIntro emits three Text calls one after another, so the layout that
 * invokes it decides how they stack; inside a Column they read as a heading and then two
 * paragraphs. Headings use onInk and body paragraphs use silverDim with bodyMedium. The 48 sp
 * heading is a copy of displayLarge with only the font size changed, so the other attributes of
 * that style still apply. Every component name and licence is a literal string, so adding or
 * dropping a bundled component means editing this text by hand.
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

/** The licences screen: the component attribution intro, the Android and Windows notes,
 *  and the heading above the full licence texts. */

// Heading and the two attribution paragraphs at the top of the screen.
internal val licensesIntro: @Composable () -> Unit = {
    Text("Legal notices", modifier = Modifier.padding(bottom = 8.dp),
        color = CalroliaColors.onInk, style = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp))
    Text(
        "These are the open-source components Calrolia is built with. We are grateful to their authors.",
        modifier = Modifier.padding(bottom = 6.dp), color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.bodyMedium)
    Text(
        "The Jellyfin Kotlin SDK is used unmodified under the GNU LGPL-3.0, and junrar (which reads comic covers out of CBR files) under RARLAB's UnRAR license. Everything else is under permissive licenses (Apache-2.0, MIT, or the SIL Open Font License). The full license texts are below, after the component list.",
        modifier = Modifier.padding(bottom = 8.dp), color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.bodyMedium)
}

// The one proprietary component in the Android apps.
internal val androidAppsNote: @Composable () -> Unit = {
    Text(
        "The Android apps also include Google's Play Billing Library, used under the Android Software Development Kit License (a proprietary Google license, not open source).",
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.bodyMedium)
}

// Components bundled by the Windows video and audio engines.
internal val windowsComponentsNote: @Composable () -> Unit = {
    Text(
        "On Windows, the video engine (libVLC) and the audio engine (GStreamer) each bundle further open-source components, statically linked: FFmpeg, dav1d, libass, mpg123, FLAC, Ogg, Vorbis, Opus, Speex, libpng, libxml2, libebml, libmatroska, TagLib, FreeType, HarfBuzz, FriBidi, GLib, libsoup, OpenSSL, PCRE2, SQLite, and zlib. They are used under the LGPL-2.1, the LGPL-2.0, the FreeType Licence, the PNG Reference Library Licence, and the BSD, MIT, ISC and zlib licences. Every one is listed with its exact version, its licence, and its full licence text in the Calrolia\\licenses folder installed beside the app, and its complete source is offered at https://downloads.example/source/.",
        color = CalroliaColors.silverDim,
        style = MaterialTheme.typography.bodyMedium)
}

/**
 * Uses titleLarge with no size override, so it sits below the 48 sp licensesIntro heading in rank.
 */
internal val fullLicenseTextsTitle: @Composable () -> Unit = {
    Text("Full license texts", modifier = Modifier.padding(bottom = 8.dp),
        color = CalroliaColors.onInk, style = MaterialTheme.typography.titleLarge)
}
