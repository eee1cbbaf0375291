/*
 * Checks the Emby backend's pure rules with no server running: lenient JSON decoding, when a
 * folder collapses, how sort parameters are extended, device profiles for burned subtitles and
 * downloads, parsing discovery replies, and building URLs. Every check calls a companion or
 * top-level function directly on fixed inputs.
 */
package com.calrolia.tv.source.emby

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the Emby backend rests on: its JSON, folder collapse, profiles, discovery replies and URLs. */
class EmbyRulesTest {

    /**
     * Decodes one EmbyItem through the backend's own EmbyJson settings.
     */
    private fun item(json: String): EmbyItem = EmbyJson.decode(EmbyItem.serializer(), json)

    @Test
    fun flexibleJsonTakesNumbersAsIdsAnyKeyCaseAndRefusesABooleanId() {
        // The keys are lower case, and the id is a JSON number. The decoded id is expected to be
        // the string "42".
        val decoded = item("""{"id": 42, "name": "Night Tram", "userData": {"played": true, "playbackPositionTicks": 900000000}}""")
        assertEquals("42", decoded.id)
        assertEquals("Night Tram", decoded.name)
        assertTrue(decoded.userData!!.played)
        assertEquals(900_000_000L, decoded.userData!!.playbackPositionTicks)
        // A boolean in the Id field is rejected with IllegalStateException instead of being turned
        // into a string.
        assertFailsWith<IllegalStateException> { item("""{"Id": true}""") }
    }

    @Test
    fun onlyAPlainFolderWithOneChildCollapses() {
        // A collapse needs both type "Folder" and a childCount of exactly 1. Two children, or a
        // Series with one child, do not collapse.
        assertTrue(EmbyFolderCollapse.collapses(EmbyItem(id = "f", type = "Folder", isFolder = true, childCount = 1)))
        assertFalse(EmbyFolderCollapse.collapses(EmbyItem(id = "f", type = "Folder", isFolder = true, childCount = 2)))
        assertFalse(EmbyFolderCollapse.collapses(EmbyItem(id = "s", type = "Series", isFolder = true, childCount = 1)))
    }

    @Test
    fun sortsGainTheDiscAndTrackTiebreakOnce() {
        // One requested sort is extended with ParentIndexNumber and IndexNumber, both ascending,
        // while the requested SortName keeps its Descending order.
        assertEquals(
            listOf("SortBy" to "SortName,ParentIndexNumber,IndexNumber", "SortOrder" to "Descending,Ascending,Ascending"),
            EmbyCatalog.pairSort(listOf("SortName" to "Descending")),
        )
        // Album tracks sort by disc, then track, then name.
        assertEquals("ParentIndexNumber,IndexNumber,SortName", EmbyCatalog.ALBUM_TRACK_ORDER.toMap()["SortBy"])
    }

    @Test
    fun profilesBurnSubtitlesOnAskAndDownloadAsAProgressiveFile() {
        val desktop = EmbyClientProfile.desktop().deviceProfile()
        assertTrue(EmbyProfiles.burningSubtitles(desktop).subtitleProfiles.all { it.method == "Encode" })
        // Only the profile returned by burningSubtitles forces Encode on every subtitle profile;
        // the plain desktop profile is left as it was.
        assertFalse(desktop.subtitleProfiles.all { it.method == "Encode" })
        val download = EmbyDownloadWiring.deviceProfile(EmbyPlatform.DESKTOP, null, null)
        // The download profile keeps the desktop direct-play profiles and has exactly one
        // transcoding profile, over http.
        assertEquals(desktop.directPlayProfiles, download.directPlayProfiles)
        assertEquals("http", download.transcodingProfiles.single().protocol.lowercase())
        val encoded = EmbyJson.encode(EmbyPlaybackInfoRequest.serializer(), EmbyPlaybackInfoRequest("u1", desktop, 8_000_000))
        // The encoded request uses PascalCase keys, and its first direct-play container is mp4.
        assertTrue(""""DirectPlayProfiles":[{"Container":"mp4""" in encoded, encoded)
    }

    @Test
    fun discoveryRepliesNeedAnIdAndAreReachedAtTheirSender() {
        // A reply with no Id, or text that is not JSON, produces no server.
        assertNull(parseEmbyDiscoveryReply("""{"Name":"Box"}""", "192.168.1.9"))
        assertNull(parseEmbyDiscoveryReply("not json", "192.168.1.9"))
        val found = parseEmbyDiscoveryReply("""{"Id":"s1","Address":"http://10.0.0.5:8920"}""", "192.168.1.9")!!
        assertEquals("192.168.1.9", found.name)
        assertEquals("http://192.168.1.9:8920", found.baseUrl)
        // Without an address in the reply, the sender is reached on port 8096.
        assertEquals("http://192.168.1.9:8096", reachableAddress(null, "192.168.1.9"))
    }

    @Test
    fun theTokenNeverRidesInAUrl() {
        val conn = EmbyConnection("http://media.example:8096", token = "secret", deviceId = "d1")
        // A query parameter named api_key is refused.
        assertFailsWith<IllegalArgumentException> { conn.url("/Items", listOf("api_key" to "secret")) }
        // An absolute URL on another host is refused, while a path is resolved against the server
        // base.
        assertFailsWith<IllegalArgumentException> { conn.absolute("http://elsewhere.example/Videos/1/stream") }
        assertEquals("http://media.example:8096/Videos/1/stream.mp4", conn.absolute("/Videos/1/stream.mp4"))
        assertEquals("secret", conn.streamAuthHeaders()["X-Emby-Token"])
        // The format comes from the URL's .srt extension, even though the codec is reported as
        // subrip. With no extension, the webvtt codec maps to vtt.
        assertEquals("srt", EmbyPlaybackRepository.deliveredFormat("http://m/Videos/1/s/Subtitles/3/Stream.srt", "subrip"))
        assertEquals("vtt", EmbyPlaybackRepository.deliveredFormat("http://m/Subtitles/3", "webvtt"))
    }
}
