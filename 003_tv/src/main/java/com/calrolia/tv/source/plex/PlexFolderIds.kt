/*
 * Builds and parses string ids that name a directory inside a library. encode joins a fixed
 * prefix, the library id and a URL-safe, unpadded Base64 form of the path. decode reverses this
 * and returns null for any malformed id.
 */
package com.calrolia.tv.source.plex

import java.util.Base64

/**
 * Opaque ids for a folder inside a Plex library. Format:
 *   plexdir:<libraryId>:<base64url(dirPath)>
 * decode returns library + path.
 */
object PlexFolderIds {
    fun encode(libraryId: String, dirPath: String): String =
        "plexdir:$libraryId:${base64Url(dirPath)}"

    fun isFolderId(id: String) = id.startsWith("plexdir:")

    data class Ref(val libraryId: String, val dirPath: String)

    fun decode(id: String): Ref? {
        if (!isFolderId(id)) return null
        val rest = id.removePrefix("plexdir:")
        val sep = rest.indexOf(':')
        // A missing colon gives -1 and a leading colon gives 0, so both are rejected, and so is an
        // empty library id.
        if (sep <= 0) return null
        val lib = rest.substring(0, sep)
        // Invalid Base64 throws, and that becomes null.
        val dir = runCatching { unBase64Url(rest.substring(sep + 1)) }.getOrNull() ?: return null
        if (dir.isEmpty()) return null
        return Ref(lib, dir)
    }

    private fun base64Url(text: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(text.encodeToByteArray())

    private fun unBase64Url(text: String): String =
        Base64.getUrlDecoder().decode(text).decodeToString()
}
