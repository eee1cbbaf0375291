/*
 * Stand-in for Android's generated resource class com.calrolia.tv.R. The desktop build has no
 * Android resources, so this holds only the string ids the code names, with their text; the
 * androidx.compose.ui.res.stringResource stand-in beside it in stubs/ hands that text back.
 */
package com.calrolia.tv

object R {
    object string {
        const val home_setup_pairing_instead: Int = 0x7f140001
        const val home_setup_found_looking: Int = 0x7f140002
    }

    /** The text of each [string] id, as the Android string resources hold it. */
    internal val strings: Map<Int, String> = mapOf(
        string.home_setup_pairing_instead to "Not on your home network? Pair with a code",
        string.home_setup_found_looking to "Looking on your network... this usually takes a second.",
    )
}
