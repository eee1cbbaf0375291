package com.calrolia.tv.data

/**
 * These are the direct components only. The parts that libVLC and GStreamer bundle on Windows are
 * covered by CALROLIA_NATIVE_COMPONENTS_NOTE. Play Billing, which is not open source, is covered by
 * CALROLIA_PROPRIETARY_NOTE. The licence field is a short identifier, not the full text.
 */
val CALROLIA_ATTRIBUTIONS: List<Attribution> = listOf(
    Attribution("Jellyfin Kotlin SDK (org.jellyfin.sdk:jellyfin-core)", "LGPL-3.0", "https://github.com/jellyfin/jellyfin-sdk-kotlin"),
    Attribution("libVLC (VideoLAN) - the Windows video engine", "LGPL-2.1", "https://www.videolan.org/vlc/libvlc.html"),
    Attribution("GStreamer (the GStreamer project) - the Windows audio engine", "LGPL-2.1", "https://gstreamer.freedesktop.org/"),
    Attribution("OkHttp (Square)", "Apache-2.0", "https://square.github.io/okhttp/"),
    Attribution("AndroidX Media3 / ExoPlayer (Google)", "Apache-2.0", "https://github.com/androidx/media"),
    Attribution("Jetpack Compose and AndroidX libraries (Google)", "Apache-2.0", "https://developer.android.com/jetpack"),
    Attribution("AndroidX Navigation Compose (Google)", "Apache-2.0", "https://developer.android.com/guide/navigation"),
    Attribution("Compose for TV, androidx.tv:tv-material (Google)", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/tv"),
    Attribution("Compose Material 3 (Google)", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/compose-material3"),
    Attribution("AndroidX DataStore (Google)", "Apache-2.0", "https://developer.android.com/topic/libraries/architecture/datastore"),
    Attribution("Hilt and Dagger (Google)", "Apache-2.0", "https://dagger.dev/hilt/"),
    Attribution("Compose Multiplatform (JetBrains)", "Apache-2.0", "https://github.com/JetBrains/compose-multiplatform"),
    Attribution("kotlinx.serialization (JetBrains)", "Apache-2.0", "https://github.com/Kotlin/kotlinx.serialization"),
    Attribution("kotlinx.coroutines (JetBrains)", "Apache-2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
    Attribution("Coil (Coil contributors)", "Apache-2.0", "https://github.com/coil-kt/coil"),
    Attribution("Sentry SDK for Android and Java (io.sentry, crash reporting)", "MIT", "https://github.com/getsentry/sentry-java"),
    Attribution("SLF4J (QOS.ch)", "MIT", "https://www.slf4j.org/"),
    Attribution("junrar (com.github.junrar:junrar, CBR comic covers - incorporates RARLAB's UnRAR sources)", "UnRAR", "https://github.com/junrar/junrar"),
    Attribution("Selawik font (Microsoft)", "OFL-1.1", "https://github.com/microsoft/Selawik"),
)

// The licence note for the native components bundled in the Windows build.
const val CALROLIA_NATIVE_COMPONENTS_NOTE =
    "On Windows, the video engine (libVLC) and the audio engine (GStreamer) each bundle " +
    "further open-source components, statically linked: FFmpeg, dav1d, libass, mpg123, FLAC, " +
    "Ogg, Vorbis, Opus, Speex, libpng, libxml2, libebml, libmatroska, TagLib, FreeType, " +
    "HarfBuzz, FriBidi, GLib, libsoup, OpenSSL, PCRE2, SQLite, and zlib. They are used under " +
    "the LGPL-2.1, the LGPL-2.0, the FreeType Licence, the PNG Reference Library Licence, " +
    "and the BSD, MIT, ISC and zlib licences. Every one is listed with its exact version, " +
    "its licence, and its full licence text in the Calrolia\\licenses folder installed beside " +
    "the app, and its complete source is offered at https://dl.vendor.example/source/."

// The proprietary component the Android apps ship, which is not open source.
const val CALROLIA_PROPRIETARY_NOTE =
    "The Android apps also include Google's Play Billing Library, used under the Android " +
    "Software Development Kit License (a proprietary Google license, not open source)."

// The TMDB notice and the link to TMDB's attribution guidance.
const val CALROLIA_TMDB_NOTICE = "This product uses TMDB and the TMDB APIs but is not endorsed, certified, or otherwise approved by TMDB."
/**
 * This is TMDB's logo and attribution page. It is kept apart from CALROLIA_TMDB_NOTICE, which holds
 * only the wording.
 */
const val CALROLIA_TMDB_GUIDANCE_URL = "https://www.themoviedb.org/about/logos-attribution"
// Heading, context, and fallback body shown around the TMDB notice.
const val CALROLIA_TMDB_HEADING = "Metadata"
/**
 * The wording is hedged ("can come") and does not claim that TMDB was used.
 */
const val CALROLIA_TMDB_CONTEXT = "Film and television artwork and details can come from TMDB, through your own server."
/**
 * Unlike CALROLIA_TMDB_CONTEXT, this line states outright that the server used TMDB.
 */
const val CALROLIA_TMDB_APPLIES_LINE =
    "Your server has used TMDB for some of the artwork and details in your library."
