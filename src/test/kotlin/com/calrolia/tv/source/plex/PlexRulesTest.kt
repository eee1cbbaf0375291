/*
 * Unit checks of the Plex parsing and mapping helpers with no server running. Each test feeds
 * literal inputs to one helper and compares the result, or the null it returns for input it
 * refuses.
 */
package com.calrolia.tv.source.plex

import com.calrolia.tv.source.ErrorRecovery
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the Plex backend rests on: Plex's loose JSON, folder ids, the track index, GDM replies, account servers and error sentences. */
class PlexRulesTest {
    @Test
    fun flexValuesReadPlexsNumbersAndBooleansInEitherForm() {
        // Plex can send the same field as a number, a numeric string or a float, so each value
        // here is given in a form other than its target type.
        val m = PlexJson.decodeFromString(
            PlexMetadata.serializer(),
            """{"ratingKey":12,"year":"2015","duration":"5400000","rating":"7.4","viewCount":2.0,
               "Media":[{"Part":[{"id":"5","accessible":"1","exists":false}]}]}""",
        )
        assertEquals("12", m.ratingKey)
        assertEquals(2015, m.year)
        assertEquals(5_400_000L, m.duration)
        assertEquals(7.4, m.rating)
        assertEquals(2, m.viewCount)
        val part = m.media.single().part.single()
        // The string "1" reads as true, next to a plain JSON false.
        assertEquals(true to false, part.accessible to part.exists)
        // A string that is no recognised boolean or number throws, rather than falling back to a
        // default.
        assertFailsWith<IllegalStateException> { PlexJson.decodeFromString(PlexPart.serializer(), """{"exists":"yes"}""") }
        assertFailsWith<IllegalStateException> { PlexJson.decodeFromString(PlexMetadata.serializer(), """{"year":"soon"}""") }
    }

    @Test
    fun folderIdsCarryTheirPathAndRejectWhatIsNotOne() {
        // A path with spaces and a non-ASCII letter round-trips exactly through encode and decode.
        val id = PlexFolderIds.encode("3", "/media/Films/Été 1999")
        assertEquals(PlexFolderIds.Ref("3", "/media/Films/Été 1999"), PlexFolderIds.decode(id))
        assertTrue(PlexFolderIds.isFolderId(id))
        // Each refused input yields null rather than throwing: no prefix, an empty section, an
        // unreadable payload, or an empty path.
        assertNull(PlexFolderIds.decode("1234"))
        assertNull(PlexFolderIds.decode("plexdir::L21lZGlh"))
        assertNull(PlexFolderIds.decode("plexdir:3:@@@"))
        assertNull(PlexFolderIds.decode("plexdir:3:"))
    }

    @Test
    fun theTrackIndexKeepsTheRecentTracksOfOneServer() {
        val index = PlexTrackIndex(capacity = 2)
        val a = PlexConnection("http://a:32400", null, "c")
        val track = { key: String -> PlexTrackIndex.Track("/library/parts/$key/1/file.mp3", "mp3", 1000L) }
        index.remember(a, "1", track("1"))
        index.remember(a, "2", track("2"))
        // A get counts as use, so eviction follows last access rather than insertion order.
        index.get(a, "1") // touched, so 2 is now the oldest
        index.remember(a, "3", track("3"))
        assertEquals(listOf(true, false, true), listOf("1", "2", "3").map { index.get(a, it) != null })
        index.remember(a, " ", track("4"))
        assertEquals(2, index.size())
        // Another server's keys are another namespace: the first call against it forgets the rest.
        assertNull(index.get(PlexConnection("http://b:32400", null, "c"), "1"))
        // Zero right after the get shows the clearing happens on the lookup itself, before
        // anything is remembered for the new server.
        assertEquals(0, index.size())
    }

    @Test
    fun gdmRepliesAndAccountServersAreReadStrictly() {
        // A GDM reply is a status line followed by header lines split by CRLF; the sender's
        // address comes in as the second argument, not from the text.
        val reply = "HTTP/1.0 200 OK\r\nContent-Type: plex/media-server\r\nResource-Identifier: abc\r\nName: Den\r\nPort: 32401\r\nVersion: 1.4\r\n"
        assertEquals(GdmServer("Den", "abc", "http://10.0.0.5:32401", "1.4"), parseGdmReply(reply, "10.0.0.5"))
        // Port 99999 is beyond 65535, so the default 32400 is used in its place.
        assertEquals("http://10.0.0.5:32400", parseGdmReply(reply.replace("Port: 32401", "Port: 99999"), "10.0.0.5")?.baseUrl)
        // With no Name header the sender's address becomes the name.
        assertEquals("10.0.0.5", parseGdmReply(reply.replace("Name: Den\r\n", ""), "10.0.0.5")?.name)
        // Another content type, a non-200 status or a missing Resource-Identifier each give null.
        assertNull(parseGdmReply(reply.replace("plex/media-server", "plex/media-player"), "10.0.0.5"))
        assertNull(parseGdmReply(reply.replace("200 OK", "404 Not Found"), "10.0.0.5"))
        assertNull(parseGdmReply(reply.replace("Resource-Identifier: abc\r\n", ""), "10.0.0.5"))

        val resource = ResourceDto(
            name = " ", clientIdentifier = "abc", provides = "server",
            connections = listOf(
                ConnectionDto(uri = "https://relay.plex.direct:443", local = false, relay = true),
                ConnectionDto(uri = "http://10.0.0.5:32400", address = "10.0.0.5", port = null, local = true),
                ConnectionDto(uri = "https://10-0-0-5.plex.direct:32400", address = "10.0.0.5", port = 32400, local = true, relay = false),
            ),
        )
        // The blank name falls back to the client identifier and the relay connection is dropped.
        // The two local connections keep their order, including the one with no port.
        assertEquals(AccountServer("abc", "abc", listOf("http://10.0.0.5:32400", "https://10-0-0-5.plex.direct:32400")), resource.asAccountServer())
        assertNull(resource.copy(clientIdentifier = "").asAccountServer())
        // Left with only the relay connection there is no usable address, so no server is
        // returned.
        assertNull(resource.copy(connections = resource.connections.take(1)).asAccountServer())
    }

    @Test
    fun failuresBecomeOneSentenceAboutWhatToDo() {
        // RetryRow decides the closing sentence, as the IOException case shows.
        val r = ErrorRecovery.RetryRow
        assertEquals("Calrolia isn't connected to a server yet. Run setup to choose one.", connectionErrorMessage(NoPlexConnectionException(), r))
        // 401 and 403 both read as a lost connection, 503 as a server problem, and 404 as an
        // unreachable server.
        assertTrue(connectionErrorMessage(PlexServerException(401, "x"), r).startsWith("Calrolia lost its connection"))
        assertTrue(connectionErrorMessage(PlexServerException(403, "x"), r).startsWith("Calrolia lost its connection"))
        assertTrue(connectionErrorMessage(PlexServerException(503, "x"), r).startsWith("Your server had a problem"))
        assertTrue(connectionErrorMessage(PlexServerException(404, "x"), r).startsWith("Couldn't reach your server"))
        assertTrue(connectionErrorMessage(IOException("refused"), r).endsWith("Choose Retry to try again."))
    }
}
