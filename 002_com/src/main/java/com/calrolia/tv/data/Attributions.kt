package com.calrolia.tv.data

/**
 * Third-party components Calrolia is built on, each with its license and
 * project link.
 */
val CALROLIA_ATTRIBUTIONS: List<Attribution> = listOf(
    Attribution("Jellyfin Kotlin SDK (org.jellyfin.sdk:jellyfin-core)", "LGPL-3.0", "https://github.com/jellyfin/jellyfin-sdk-kotlin"),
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
    Attribution("Compose Media Player (io.github.kdroidfilter, desktop video)", "MIT", "https://github.com/kdroidFilter/ComposeMediaPlayer"),
    Attribution("Sentry SDK for Android and Java (io.sentry, crash reporting)", "MIT", "https://github.com/getsentry/sentry-java"),
    Attribution("SLF4J (QOS.ch)", "MIT", "https://www.slf4j.org/"),
    Attribution("Selawik font (Microsoft)", "OFL-1.1", "https://github.com/microsoft/Selawik"),
)

/** Note on the proprietary library bundled alongside the open-source ones. */
const val CALROLIA_PROPRIETARY_NOTE =
    "The Android apps also include Google's Play Billing Library, used under the Android Software Development Kit License (a proprietary Google license, not open source)."
