package com.calrolia.tv.update

import com.calrolia.tv.library.admin.UpdateWhisper

/**
 * Pure decisions for the Play update check and the Play Store links it offers.
 */
internal object StoreUpdate {

    /**
     * System property naming a dev-only override for the latest-release URL. Its value is
     * validated by [parseDevLatestUrl].
     */
    const val DEV_LATEST_URL_PROPERTY: String = "debug.calrolia.latest_url"

    /**
     * Decide whether to offer an update, returning the store's version name to offer, or
     * null for nothing. Offered only when ALL hold:
     *  - [installedByPlay] — this copy is a Play install;
     *  - the store reports a real, parseable release version;
     *  - it is strictly newer — by [StoreRelease.versionCode] — than the running build
     *    ([runningVersionCode]).
     *
     * Strict `>` is the self-reference guard: if this installed copy IS the store latest,
     * it offers nothing.
     */
    fun offer(
        release: StoreRelease?,
        runningVersionCode: Int,
        installedByPlay: Boolean,
    ): String? {
        if (!installedByPlay) return null
        // A missing versionCode declines the offer, since newer cannot be judged without it.
        val version = release?.versionCode ?: return null
        if (version <= runningVersionCode) return null
        // Even with a newer code, a version name UpdateWhisper cannot parse offers nothing; the
        // name is returned trimmed.
        return release.version?.trim()?.takeIf { UpdateWhisper.parse(it) != null }
    }

    /**
     * True only for a Play-store install, per its installer package string. A null
     * installer is safely false — a missing signal falls back to "don't check".
     */
    fun isPlayInstaller(installer: String?): Boolean = installer == PLAY_INSTALLER

    /** The Play Store installer package string. */
    const val PLAY_INSTALLER = "com.android.vending"

    fun marketUri(packageName: String): String = "market://details?id=$packageName"

    fun webUri(packageName: String): String =
        "https://play.google.com/store/apps/details?id=$packageName"

    /**
     * Validate the dev latest-release URL ([DEV_LATEST_URL_PROPERTY]) as a fail-quiet
     * scheme safeguard. A blank, non-http(s), or whitespace-broken URL resolves to null;
     * only a plausible `http(s)` URL is returned, trimmed.
     */
    fun parseDevLatestUrl(raw: String?): String? {
        // Null and whitespace-only input both reduce to empty here and resolve to null.
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val lower = value.lowercase()
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return null
        if (value.any { it.isWhitespace() }) return null
        return value
    }
}
