package com.calrolia.tv.admin

import com.calrolia.tv.signedInSource
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.update.ManifestStandIn
import com.calrolia.stubs.update.Release
import com.calrolia.tv.MediaSource
import com.calrolia.tv.data.ServerIdentityProbe
import com.calrolia.tv.latestVersions
import com.calrolia.tv.library.admin.AdminAct
import com.calrolia.tv.library.admin.AdminState
import com.calrolia.tv.library.admin.DiagnosticsCopy
import com.calrolia.tv.library.admin.LibraryAdminCopy
import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.library.admin.LocalVersions
import com.calrolia.tv.library.admin.QuickConnectCopy
import com.calrolia.tv.library.admin.QuickConnectState
import com.calrolia.tv.library.admin.ScanDoorKind
import com.calrolia.tv.library.admin.ScanStep
import com.calrolia.tv.library.admin.SupportBundle
import com.calrolia.tv.library.admin.UpdatePart
import com.calrolia.tv.library.admin.UpdateWhisper
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.serverAdminFlow
import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.quickConnectMayLead
import com.calrolia.tv.update.StoreUpdate
import java.io.File
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The owner's server settings: the program's own admin flow and doors against the Jellyfin stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerAdminTest {
    private lateinit var media: File
    private lateinit var server: JellyfinStandIn

    @BeforeAll fun start() {
        media = Files.createTempDirectory("calrolia-admin-media").toFile().also { makeSampleMedia(it) }
        server = JellyfinStandIn.start(media)
    }

    /**
     * Only the server is closed; the temporary folders are left behind.
     */
    @AfterAll fun stop() { server.close() }

    /** Signs [user] in through the program's setup flow, as the wizard does. */
    private fun signedIn(user: String, password: String): MediaSource = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-admin-config").toFile())
        // Each source gets its own admin flow built on the same preferences, kept in `admins`
        // under that source.
        signedInSource(prefs, server.baseUrl, user, password).also { admins[it] = serverAdminFlow(prefs) }
    }

    /**
     * `owner` is lazy, so this map is already set up by the time `signedIn` writes to it.
     */
    private val admins = HashMap<MediaSource, LibraryAdminFlow>()
    private val owner by lazy { signedIn("alice", "alice-pass") }
    /**
     * `getValue` throws if the source was never recorded.
     */
    private val ownerFlow get() = admins.getValue(owner)

    /**
     * Loads afresh every time, so each read sees the server's current libraries and offers.
     */
    private fun ready(flow: LibraryAdminFlow): AdminState.Ready = runBlocking { flow.load(); assertIs<AdminState.Ready>(flow.state) }

    @Test
    fun theOwnerRenamesAddsAFolderRetypesRemovesAndAddsFromAnOffer() = runBlocking {
        val flow = ownerFlow
        val films = ready(flow).libraries.first { it.name.lowercase() == "films" }
        // The name is trimmed before it is sent: "  Cinema " becomes Cinema.
        flow.rename(films, "  Cinema ")
        assertEquals(LibraryAdminCopy.renamed("Cinema"), flow.libraryNotice)
        val cinema = ready(flow).libraries.single { it.id == films.id }
        assertEquals("Cinema", cinema.name)

        // A second folder: the fence refuses it until the explanation is shown.
        val extra = Files.createTempDirectory("calrolia-extra-films").toFile().also { File(it, "Late Show (2020).mp4").writeBytes(ByteArray(16)) }
        // As with every fenced change here, the first attempt returns null until the explanation
        // is marked as rendered.
        flow.open(AdminAct.AddRoot(cinema))
        assertNull(flow.addRoot(cinema, extra.absolutePath))
        flow.markExplanationRendered()
        assertTrue(flow.addRoot(cinema, extra.absolutePath)!!.ok)
        assertEquals(LibraryAdminCopy.rootAdded(1), flow.libraryNotice)
        // The new folder is added after the library's original one.
        assertEquals(listOf(films.roots.single(), extra.absolutePath), ready(flow).libraries.single { it.id == films.id }.roots)

        // Changing the type removes it and offers its folders again, to add back as the kind chosen.
        val shows = ready(flow).libraries.first { it.kind == "tvshows" }
        flow.open(AdminAct.ChangeType(shows))
        flow.markExplanationRendered()
        // Changing the type removes the library. The flow then moves to Add, keeping the removed
        // roots in `retypeTarget`.
        assertTrue(flow.retype(shows)!!.ok)
        assertEquals(AdminAct.Add, flow.act)
        assertEquals(shows.roots, flow.retypeTarget)
        val offer = ready(flow).offers.single { it.path in shows.roots }
        // Adding the offer with the kind chosen brings the library back as mixed and clears
        // `retypeTarget`.
        assertTrue(flow.addLibrary(offer, LibraryTyping.LibraryKind.MIXED)!!.ok)
        assertEquals("mixed", ready(flow).libraries.single { it.roots == shows.roots }.kind)
        assertNull(flow.retypeTarget)

        // Removing one, then adding it back from the folder offer with the kind the folder suggests.
        val music = ready(flow).libraries.first { it.kind == "music" }
        flow.open(AdminAct.Remove(music))
        flow.markExplanationRendered()
        assertTrue(flow.remove(music)!!.ok)
        // The removed library's folder comes back as an offer, suggested as music.
        val back = ready(flow).offers.single { it.path in music.roots }
        assertEquals(LibraryTyping.LibraryKind.MUSIC, back.kind)
        // With no kind given, the offer's suggested kind and proposed name are used.
        assertTrue(flow.addLibrary(back)!!.ok)
        assertTrue(ready(flow).libraries.any { it.kind == "music" && it.name == back.proposedName })
    }

    @Test
    fun aRefusedRenameSaysWhyAndABlankOneIsNeverSent() = runBlocking {
        val flow = ownerFlow
        // Needs at least two libraries on the server.
        val (a, b) = ready(flow).libraries
        // Both a duplicate name and a blank one are refused with their own line, and the stored
        // name stays as it was.
        flow.rename(a, b.name)
        assertEquals(LibraryAdminCopy.refusalFor("duplicate-name"), flow.libraryNotice)
        flow.rename(a, "   ")
        assertEquals(LibraryAdminCopy.refusalFor("blank-name"), flow.libraryNotice)
        assertEquals(a.name, ready(flow).libraries.single { it.id == a.id }.name)
    }

    @Test
    fun theOwnerScansRenamesTheServerAndTurnsDiscoveryOff() = runBlocking {
        val flow = ownerFlow
        // A 20 ms poll keeps the wait for the scan short.
        flow.lookThroughFolders(ScanDoorKind.NATIVE, pollMs = 20)
        assertEquals(ScanStep.Done, flow.scanStep)
        // Hidden folders are skipped when counting the media files the scan must have seen.
        flow.loadStatus()
        // Every file under the media folder was looked at (another test may have added a folder elsewhere).
        assertTrue(flow.status.valueOrNull!!.itemsSeen!! >= media.walkTopDown().onEnter { !it.name.startsWith(".") }.count { it.isFile })

        flow.setServerName("The Den")
        assertEquals(LibraryAdminCopy.serverRenamed("The Den"), flow.serverNotice)
        // Read directly from the server's public info, not from the flow.
        assertTrue(URL("${server.baseUrl}/System/Info/Public").readText().contains("\"ServerName\":\"The Den\""))

        flow.setDiscovery(false)
        assertEquals(false, flow.discoveryIntended)
        assertEquals(false, flow.discovery?.configured)
    }

    @Test
    fun theOwnerTakesACopyAndSetsTheSchedule() = runBlocking {
        val flow = ownerFlow
        flow.loadBackup()
        // Counting before and after makes the check independent of copies taken in earlier runs.
        val before = flow.backup.valueOrNull!!.count
        flow.takeBackup()
        assertEquals(DiagnosticsCopy.BACKUP_DONE, flow.diagnosticsNotice)
        assertEquals(before + 1, flow.backup.valueOrNull!!.count)
        assertNotNull(flow.backup.valueOrNull!!.lastSuccessUtc)
        assertTrue(flow.backupSwitchOffered)

        // After the schedule is set with 1, the next copy leaves the count at 1.
        flow.setBackupSchedule("23:30-04:15", 1)
        assertEquals(DiagnosticsCopy.backupScheduleDone("23:30-04:15", 1), flow.diagnosticsNotice)
        flow.takeBackup()
        assertEquals(1, flow.backup.valueOrNull!!.count)

        // A window that starts where it ends is refused, and the schedule stays as it was.
        flow.setBackupSchedule("02:00-02:00", 3)
        // The refused window leaves the stored window as it was.
        assertEquals(LibraryAdminCopy.refusalFor("invalid-window"), flow.diagnosticsNotice)
        assertEquals("23:30-04:15", flow.backup.valueOrNull!!.window)

        flow.setBackupEnabled(false)
        assertEquals(DiagnosticsCopy.backupSwitchDone(false), flow.diagnosticsNotice)
        assertFalse(flow.backup.valueOrNull!!.enabled)
    }

    @Test
    fun theDiagnosticsReadTheServerAndCopyAsAReport() = runBlocking {
        val flow = ownerFlow
        // Reads the live server; the report must then name the server's answer, its version, each
        // library and the media folder.
        flow.loadDiagnostics("Stand-in", JellyfinStandIn.VERSION, null)
        val d = flow.diagnostics
        assertTrue(d.reachable)
        assertNotNull(d.memory.valueOrNull?.ceilingBytes)
        val report = SupportBundle.render(d)
        assertTrue(report.contains("Answers: Yes"), report)
        assertTrue(report.contains("Version: ${JellyfinStandIn.VERSION}"), report)
        d.libraries.forEach { assertTrue(report.contains(it.name + ": "), report) }
        assertTrue(report.contains(media.absolutePath + ": "), report)
    }

    @Test
    fun theOwnerApprovesACodeAnotherCalroliaIsWaitingOn() = runBlocking {
        // A second program instance with its own preferences, which starts Quick Connect on the
        // same server.
        val other = runBlocking { openMediaSource(openPrefs(Files.createTempDirectory("calrolia-second").toFile())) }.bundle.setupFlow
        other.selectServer(server.baseUrl)
        val handshake = other.startQuickConnect()

        val flow = ownerFlow
        flow.loadQuickConnect()
        // The owner sees the waiting code, approves it, and the waiting device confirms it with
        // its secret.
        assertEquals(QuickConnectState.WAITING, flow.quickConnectState)
        val waiting = flow.quickConnectWaiting.single { it.code == handshake.code }
        flow.approveQuickConnect(waiting.code)
        assertEquals(QuickConnectCopy.approved(waiting.deviceName), flow.quickConnectNotice)
        assertTrue(other.isQuickConnectApproved(handshake.secret))
        assertTrue(flow.quickConnectWaiting.none { it.code == handshake.code })

        // A code nobody is waiting on any more is said to be gone.
        flow.approveQuickConnect(handshake.code)
        // Approving the same code again is answered with the no-longer-waiting line.
        assertTrue(flow.quickConnectNotice!!.startsWith("That code is no longer waiting"), flow.quickConnectNotice)
    }

    @Test
    fun aMemberLetsAWaitingDeviceInAsThemselvesFromSettingsQuickConnect() = runBlocking {
        val otherPrefs = openPrefs(Files.createTempDirectory("calrolia-third").toFile())
        val other = openMediaSource(otherPrefs).bundle.setupFlow
        other.selectServer(server.baseUrl)
        val handshake = other.startQuickConnect()

        // bob is not the owner, yet is allowed to lead Quick Connect and approve a device.
        val bob = signedIn("bob", "bob-pass")
        assertTrue(quickConnectMayLead(bob.bundle.setupFlow))
        val flow = admins.getValue(bob)
        flow.loadQuickConnect()
        val waiting = flow.quickConnectWaiting.single { it.code == handshake.code }
        flow.approveQuickConnect(waiting.code)
        assertEquals(QuickConnectCopy.approved(waiting.deviceName), flow.quickConnectNotice)
        other.completeQuickConnect(handshake.secret)
        // The device comes in as bob; ids are compared without dashes, since the two sides may
        // format them differently.
        assertEquals(server.userId("bob")!!.replace("-", ""), otherPrefs.connection()!!.userId.replace("-", ""))
    }

    @Test
    fun aMemberIsNotTheOwnerAndTheServerRefusesTheirChanges() = runBlocking {
        val bob = signedIn("bob", "bob-pass")
        // Only alice is the owner.
        assertFalse(bob.bundle.setupFlow.isServerOwner())
        assertTrue(owner.bundle.setupFlow.isServerOwner())
        val flow = admins.getValue(bob)
        flow.load()
        // For a member, loading does not reach Ready, the rename is refused and no backup readout
        // is kept.
        assertFalse(flow.state is AdminState.Ready)
        assertFalse(flow.setServerName("Mine")!!.ok)
        flow.loadBackup()
        assertNull(flow.backup.valueOrNull)
    }

    @Test
    fun theUpdateNotesComeFromTheManifestTheSettingNames() = runBlocking {
        ManifestStandIn.start(Release("10.11.2", hubVersion = "3.1.0")).use { manifest ->
            System.setProperty(StoreUpdate.DEV_LATEST_URL_PROPERTY, manifest.url)
            // The property is cleared in `finally` so a failure here cannot leak the manifest URL
            // into other tests.
            try {
                val latest = latestVersions().fetch()
                // Local hub 3.1 against the manifest's 3.1.0 is not newer, so only the server
                // update is offered.
                val offers = UpdateWhisper.offers(LocalVersions(server = JellyfinStandIn.VERSION, hub = "3.1"), latest)
                val only = offers.single()
                assertEquals(UpdatePart.SERVER, only.what)
                assertEquals("    image: \"calrolia/server:10.11.2\"", only.composeLine)
            } finally {
                System.clearProperty(StoreUpdate.DEV_LATEST_URL_PROPERTY)
            }
        }
    }

    @Test
    fun aServerNoLongerCalroliaDropsTheCalroliaVersionAnEarlierProbeFound() = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-admin-config").toFile())
        // A product name of CalroliaServer makes the identity probe record a Calrolia version.
        JellyfinStandIn.start(media, productName = "CalroliaServer").use { calrolia ->
            signedInSource(prefs, calrolia.baseUrl)
            // As ServerAdminRoute asks for the identity.
            assertEquals(JellyfinStandIn.VERSION, ServerIdentityProbe(prefs).refresh(prefs.connection()?.serverUrl)?.calroliaVersion)
        }
        // The connection now leads to a plain Jellyfin server.
        val now = ServerIdentityProbe(prefs).refresh(server.baseUrl)
        assertEquals("Jellyfin Server", now?.productName)
        assertNull(now?.calroliaVersion)
        assertNull(prefs.serverIdentity().calroliaVersion)
    }
}
