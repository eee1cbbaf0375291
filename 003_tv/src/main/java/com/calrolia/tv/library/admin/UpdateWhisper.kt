/*
 * Compares dotted numeric version strings and builds an update offer for each of server, hub and
 * companion whose latest version is newer than the local one. Offers rely on isNewer rejecting
 * null or malformed versions.
 */
package com.calrolia.tv.library.admin

object UpdateWhisper {

    /**
     * Accepts one to four dot-separated groups of one to five digits, such as "2.10.3", with no
     * prefix or suffix.
     */
    private val SEMVER = Regex("""^\d{1,5}(\.\d{1,5}){0,3}$""")

    fun parse(version: String?): List<Int>? {
        val trimmed = version?.trim().orEmpty()
        if (!SEMVER.matches(trimmed)) return null
        return trimmed.split(".").map { it.toInt() }
    }

    fun isNewer(remote: String?, local: String?): Boolean {
        val r = parse(remote) ?: return false
        val l = parse(local) ?: return false
        // Missing trailing groups count as zero, so "1.2" equals "1.2.0" and "1.3" beats "1.2.9".
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    fun offers(local: LocalVersions, latest: LatestVersions?): List<UpdateOffer> {
        if (latest == null) return emptyList()
        val out = mutableListOf<UpdateOffer>()
        // The !! cannot fail, because isNewer returns false when the remote version is null.
        if (isNewer(latest.serverVersion, local.server)) {
            out += UpdateOffer(UpdatePart.SERVER, local.server,
                latest.serverVersion!!,
                composeLine = composeImageLine(latest.serverImage, latest.serverVersion))
        }
        if (isNewer(latest.hubVersion, local.hub)) {
            out += UpdateOffer(UpdatePart.HUB, local.hub, latest.hubVersion!!,
                downloadName = latest.hubMsi)
        }
        if (isNewer(latest.companionVersion, local.companion)) {
            out += UpdateOffer(UpdatePart.COMPANION, local.companion,
                latest.companionVersion!!,
                composeLine = composeImageLine(latest.companionImage, latest.companionVersion))
        }
        return out
    }

    fun composeImageLine(image: String?, version: String?): String? {
        val base = image?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val tag = version?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A tag is added only when the last path segment has no colon, so "reg:5000/app" becomes
        // "reg:5000/app:1.2".
        val pinned = if (base.substringAfterLast('/').contains(':')) base else "$base:$tag"
        return "    image: \"$pinned\""
    }
}
