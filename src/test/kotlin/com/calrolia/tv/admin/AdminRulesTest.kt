/*
 * Exercises the rules under the server settings without any server: backup window parsing, the
 * explanation fence and purchase guard in `LibraryAdminFlow`, folder offers, local-calendar
 * phrasing of times, status and JSON readouts, and version comparison. `Doors` is a fake
 * `LibraryChangeDoors` that fails or succeeds on one fixed status and counts the writes that get
 * through. `Clock` is a fake `DeviceClock` that reads a fixed instant and takes its offset from a
 * real time zone.
 */
package com.calrolia.tv.admin

import com.calrolia.tv.library.admin.AdminAct
import com.calrolia.tv.library.admin.AdminLibrary
import com.calrolia.tv.library.admin.BackupSchedule
import com.calrolia.tv.library.admin.ChangeAnswer
import com.calrolia.tv.library.admin.DeviceClock
import com.calrolia.tv.library.admin.DoorAvailability
import com.calrolia.tv.library.admin.HttpLatestVersions
import com.calrolia.tv.library.admin.HumanTime
import com.calrolia.tv.library.admin.LibraryAdminCopy
import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.library.admin.LibraryChangeDoors
import com.calrolia.tv.library.admin.LibraryListAnswer
import com.calrolia.tv.library.admin.QuickConnectApproval
import com.calrolia.tv.library.admin.TallyResult
import com.calrolia.tv.library.admin.UpdateWhisper
import com.calrolia.tv.library.admin.addOffers
import com.calrolia.tv.library.admin.availabilityOf
import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.SetupFolder
import com.calrolia.tv.setup.SetupFolderTally
import com.calrolia.tv.setup.SetupMount
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the server settings rest on. */
class AdminRulesTest {
    @Test
    fun aBackupWindowWrapsTheClockAndMustHaveLength() {
        // 23:30 to 04:15 crosses midnight: 30 minutes to 00:00 plus 4 h 15 gives 285.
        val night = BackupSchedule.parse("23:30-04:15")!!
        assertTrue(night.crossesMidnight)
        assertEquals(285, night.lengthMinutes)
        // Minutes step within their hour; hours wrap past midnight.
        assertEquals("23:00", BackupSchedule.parse("23:45-01:00")!!.stepStartMinute().start)
        // The hour field wraps: 23:30 becomes 00:30 with the minutes kept.
        assertEquals("00:30", night.stepStartHour().start)
        // A window that ends where it starts still parses, but may not be sent.
        assertFalse(BackupSchedule.parse("02:00-02:00")!!.sendable)
        // Rejected in turn: hour 24, a one-digit hour, no end time, and minute 60; each input is
        // the failure message.
        listOf("24:00-01:00", "1:00-02:00", "01:00", "01:00-02:60").forEach { assertNull(BackupSchedule.parse(it), it) }
    }

    /** Doors that answer every library change with [status] and count the calls that reach the server. */
    private class Doors(val status: Int) : LibraryChangeDoors {
        /**
         * Counts only the mutating calls; `libraries` and `tally` never add to it.
         */
        var writes = 0
        override suspend fun libraries(baseUrl: String, token: String) = LibraryListAnswer.Ok(emptyList())
        override suspend fun tally(baseUrl: String, token: String) = TallyResult.Unreachable("none")
        private fun answer() = ChangeAnswer(status).also { writes++ }
        override suspend fun rename(baseUrl: String, token: String, libraryId: String, name: String) = answer()
        override suspend fun addRoot(baseUrl: String, token: String, libraryId: String, root: String) = answer()
        override suspend fun createLibrary(baseUrl: String, token: String, name: String, collectionType: String, path: String) = answer()
        override suspend fun removeLibrary(baseUrl: String, token: String, name: String) = answer()
        override suspend fun serverSettings(baseUrl: String, token: String, serverName: String?, discoveryEnabled: Boolean?) = answer()
    }

    @Test
    fun aFencedChangeWaitsForItsExplanationEachAttemptAndBoughtTitlesAreNeverChanged() = runBlocking {
        // Status 500 makes every write that gets through fail.
        val doors = Doors(status = 500)
        val flow = LibraryAdminFlow(doors, baseUrl = { "http://server" }, token = { "t" })
        val films = AdminLibrary("1", "Films", "movies", listOf("/media/films"))
        flow.open(AdminAct.Remove(films))
        // Before the explanation is marked as rendered, `remove` returns null without calling the
        // doors and counts one fence refusal.
        assertNull(flow.remove(films))
        assertEquals(1, flow.fenceRefusals)
        flow.markExplanationRendered()
        // Once marked, the call reaches the doors and the 500 comes back as not ok.
        assertFalse(flow.remove(films)!!.ok)
        // A refusal closes the fence again: the explanation must be shown afresh before a retry.
        assertNull(flow.remove(films))
        // Three attempts, one write: the first and third were stopped at the fence.
        assertEquals(1, doors.writes)

        val bought = films.copy(id = "2", purchased = true)
        // Opening an act on a purchased library leaves the current act unchanged. The rename is
        // stopped with the purchase hint, and no write is made.
        flow.open(AdminAct.Rename(bought))
        assertEquals(AdminAct.Remove(films), flow.act)
        assertNull(flow.rename(bought, "Mine"))
        assertEquals(LibraryAdminCopy.PURCHASED_ROW_HINT, flow.libraryNotice)
        assertEquals(1, doors.writes)
    }

    @Test
    fun folderOffersSkipCoveredAndEmptyFoldersAndNeverRepeatALibraryName() {
        // Folders default to no videos and no season folders, and to not yet being in any library.
        fun folder(name: String, videos: Int = 0, seasons: Boolean = false, existing: String? = null) =
            SetupFolder(name, "/media/$name", videoFiles = videos, hasSeasonFolders = seasons, existingLibrary = existing)
        val tally = SetupFolderTally(
            "ok",
            listOf(SetupMount("/media", true, listOf(folder("films", 4, existing = "Films"), folder("movies", 5), folder("tv", 6, seasons = true), folder("empty")))),
        )
        // films already belongs to a library and empty has no videos, so only movies and tv are
        // offered. The proposed name for movies must not clash with the existing "Movies" in any
        // letter case. The tv folder has season folders and is offered as TV shows.
        val offers = addOffers(tally, listOf(AdminLibrary("1", "Movies", "movies")))
        assertEquals(listOf("/media/movies", "/media/tv"), offers.map { it.path })
        assertFalse(offers[0].proposedName.equals("Movies", ignoreCase = true), offers[0].proposedName)
        assertEquals(LibraryTyping.LibraryKind.TVSHOWS, offers[1].kind)
    }

    private class Clock(val now: String, val zone: String) : DeviceClock {
        override fun nowMillis() = Instant.parse(now).toEpochMilli()
        /**
         * The offset is looked up at the given instant, so it follows daylight-saving changes;
         * seconds are divided down to minutes.
         */
        override fun utcOffsetMinutes(atMillis: Long) = ZoneId.of(zone).rules.getOffset(Instant.ofEpochMilli(atMillis)).totalSeconds / 60
    }

    @Test
    fun humanTimeCountsLocalCalendarDays() {
        // Now is 00:10 on 30 March in Berlin, the night after the spring clock change.
        val berlin = Clock("2026-03-29T22:10:00Z", "Europe/Berlin")
        assertEquals("yesterday at 23:50", HumanTime.sentence("2026-03-29T21:50:00Z", berlin))
        // Before the change the offset was an hour, not two.
        assertEquals("yesterday at 01:30", HumanTime.sentence("2026-03-29T00:30:00Z", berlin))
        // An explicit +00:00 offset is read too: noon UTC on the 26th is 13:00 local, four
        // calendar days before the 30th.
        assertEquals("4 days ago", HumanTime.sentence("2026-03-26T12:00:00+00:00", berlin))
        // A clock running ahead of the server's reads as today.
        assertEquals("today at 01:00", HumanTime.sentence("2026-03-29T23:00:00Z", berlin))
        assertNull(HumanTime.sentence("last Tuesday", berlin))
        assertNull(HumanTime.sentence(null, berlin))
    }

    @Test
    fun readoutsTellAMissingDoorFromADeadServerAndParseOnlyTheirShape() {
        // Status 0 reads as unreachable and 405 as needing a server update. Any other status, even
        // 500, shows the door exists.
        assertEquals(DoorAvailability.UNREACHABLE, availabilityOf(0))
        assertEquals(DoorAvailability.NEEDS_SERVER_UPDATE, availabilityOf(405))
        assertEquals(DoorAvailability.PRESENT, availabilityOf(500))
        // The server's outcome word picks the refusal line.
        assertEquals(LibraryAdminCopy.refusalFor("invalid-retention"), ChangeAnswer(400, outcome = "invalid-retention").refusalLine)
        assertTrue(ChangeAnswer(413).refusalLine!!.startsWith("That was more than your server will read"))
        // A 200 that carries an unreachable reason is not ok.
        assertFalse(ChangeAnswer(200, unreachableWhy = "gone").ok)

        // Only an array is accepted. Entries without a code are dropped, so one code remains out
        // of two entries.
        assertNull(QuickConnectApproval.parsePending("{\"code\":\"1\"}"))
        assertEquals(listOf("123456"), QuickConnectApproval.parsePending("[{\"code\":\"123456\"},{\"deviceName\":\"TV\"}]")!!.map { it.code })
        // Without a server entry the readout is null; a blank server version reads as no version.
        assertNull(HttpLatestVersions.parse("{\"tv\":{\"version\":\"1\"}}"))
        assertNull(HttpLatestVersions.parse("{\"server\":{\"version\":\" \"}}")!!.serverVersion)
    }

    @Test
    fun anUpdateIsOfferedOnlyForAStrictlyNewerVersion() {
        // 1.2 equals 1.2.0, numbers compare as numbers (10 beats 9), a suffixed version is not
        // offered, and nothing is newer than an unknown version.
        assertFalse(UpdateWhisper.isNewer("1.2", "1.2.0"))
        assertTrue(UpdateWhisper.isNewer("1.10", "1.9"))
        assertFalse(UpdateWhisper.isNewer("2.0-beta", "1.0"))
        assertFalse(UpdateWhisper.isNewer("2.0", null))
        // "host:5000/app" has its colon only in the host part, so the version is added as a tag;
        // "calrolia/server:stable" already has a tag and is kept.
        assertEquals("    image: \"host:5000/app:1.4\"", UpdateWhisper.composeImageLine("host:5000/app", "1.4"))
        assertEquals("    image: \"calrolia/server:stable\"", UpdateWhisper.composeImageLine("calrolia/server:stable", "1.4"))
    }
}
