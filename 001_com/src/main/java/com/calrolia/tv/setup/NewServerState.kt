package com.calrolia.tv.setup

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.calrolia.tv.setup.pchost.DockerState
import com.calrolia.tv.setup.pchost.FirewallState
import com.calrolia.tv.setup.pchost.PcHostAct
import com.calrolia.tv.setup.pchost.PcStartAnswer
import com.calrolia.tv.setup.pchost.SleepReading

/**
 * The new-server walkthrough, start to finish, as one observable state object.
 */
@Stable
class NewServerState {

    /** True while the walkthrough is open. */
    var active by mutableStateOf(false)

    var step by mutableStateOf(NewServerStep.Host)

    /** Set once the handoff question on the Host step has been answered. */
    var handoffAnswered by mutableStateOf(false)

    var host by mutableStateOf<ServerHost?>(null)

    /** True once this TV is connected to the account. */
    var connectedToAccount by mutableStateOf(false)

    /** The media folder rows the user has entered; blank rows included. */
    val mediaPaths = mutableStateListOf("")

    /** True once the user has typed their own data folder. */
    var dataPathEdited by mutableStateOf(false)
        private set

    /** The data folder the user typed. */
    private var typedDataPath by mutableStateOf("")

    /** The data folder — the user's answer if they gave one, else where the host says it belongs. */
    val dataPath: String
        get() = if (dataPathEdited) typedDataPath else suggestedDataPath()

    /** Only hosts that use host networking are asked for a data folder. */
    val asksForDataFolder get() = host?.usesHostNetworking == true

    fun editDataPath(value: String) {
        typedDataPath = value
        // Once set, this flag is never cleared here, so dataPath keeps the typed value, even
        // blank, and stops following the media folders.
        dataPathEdited = true
    }

    /**
     * Where the data folder most plausibly belongs, given the first named media folder.
     *
     * Empty when there are no grounds for a suggestion, or when the compose would refuse it.
     */
    fun suggestedDataPath(): String {
        // The Windows PC host never gets a suggestion.
        if (host == ServerHost.WINDOWS_PC) return ""

        // Trailing slashes are trimmed first, so `/a/b/media/` gives parent `/a/b`. With no named
        // folder there is no suggestion.
        val first = namedFolders.firstOrNull()?.trimEnd('/') ?: return ""
        // A folder one level deep, such as `/media`, or one with no slash at all gives an empty
        // parent.
        val parent = first.substringBeforeLast('/', "")

        val suggested = if (host == ServerHost.LINUX) {
            if (parent.isEmpty()) "/calrolia-data" else "$parent/calrolia-data"
        } else {
            nasSuggestion(first, parent) ?: return ""
        }
        // A suggestion the compose would refuse for these folders is dropped to empty, so the
        // walkthrough never offers a path the write then fails on. An unset host is checked as
        // NAS, the same default compose() uses.
        return if (CalroliaServerCompose.refusesDataPath(suggested, namedFolders, host ?: ServerHost.NAS)) "" else suggested
    }

    /** The NAS pattern, or null when the media folder gives no grounds for one. */
    private fun nasSuggestion(first: String, parent: String): String? {
        // `/volume1/video/media` → `/volume1/docker/calrolia-data`.
        VOLUME_ROOT.find(first)?.let { return "${it.groupValues[1]}/docker/calrolia-data" }

        // Removable volumes get no suggestion.
        if (REMOVABLE_VOLUME.containsMatchIn(first)) return null

        when {
            UNRAID_MOUNT.containsMatchIn(first) ->
                return "/mnt/user/appdata/calrolia-data"

            QNAP_SHARE.containsMatchIn(first) ->
                return "/share/Container/calrolia-data"
        }

        // `/a/b/media` → `/a/b/calrolia-data`; a parent of one segment, or none, gives no suggestion.
        return if (parent.isNotEmpty() && !SINGLE_SEGMENT.matches(parent)) "$parent/calrolia-data" else null
    }

    /** The server's address. */
    var address by mutableStateOf("")

    /** The probe result, once there is one. */
    var probe by mutableStateOf<ServerProbe?>(null)

    var lookedAndMissed by mutableStateOf(false)

    /** True while they are entering the address instead. */
    var typingAddress by mutableStateOf(false)

    /** Incremented to ask the [focusField] row to take focus. */
    var focusBump by mutableStateOf(0)
        private set

    /** The field that should claim focus on the next [focusBump]. */
    var focusField by mutableStateOf(0)
        private set

    var findAttempt by mutableStateOf(0)

    var serverName by mutableStateOf("")
    var adminName by mutableStateOf("")

    var token by mutableStateOf<String?>(null)

    var tally by mutableStateOf<SetupFolderTally?>(null)
    var plan by mutableStateOf<ConfirmPlan?>(null)
    var report by mutableStateOf<CreateReport?>(null)

    /** Why the run stopped, when it did. */
    var problem by mutableStateOf<String?>(null)

    /** The media folder row being edited, or null. */
    var editingRow by mutableStateOf<Int?>(null)

    var pcDocker by mutableStateOf<DockerState?>(null)
    var pcStart by mutableStateOf<PcStartAnswer?>(null)

    /** Null until the firewall gate has been looked at. */
    var pcFirewall by mutableStateOf<FirewallState?>(null)

    /** Null until the sleep gate has been looked at. */
    var pcSleep by mutableStateOf<SleepReading?>(null)

    var pcKeptAwake by mutableStateOf(false)

    /** This PC's address on the home network. */
    var pcTvAddress by mutableStateOf<String?>(null)
    var pcBusy by mutableStateOf(false)

    /** The port planned for the PC server, when known. */
    var pcPlannedPort by mutableStateOf<Int?>(null)

    var pcRunIt by mutableStateOf(true)

    /** The Anywhere step's own state. */
    val anywhere = AnywhereState()

    /** True when the PC compose write failed with one of the known compose refusals. */
    val pcOffersFolders: Boolean
        get() {
            val f = pcStart as? PcStartAnswer.Failed ?: return false
            // A refusal is recognised by its message appearing inside the failure text of a
            // compose write.
            return f.act == PcHostAct.WRITE_COMPOSE && CalroliaComposeRefusal.entries.any { f.why.contains(it.message) }
        }

    fun changePcFolders() {
        // Clearing the answer also turns pcOffersFolders off and makes pcPort null.
        pcStart = null
        pcBusy = false
        step = NewServerStep.Folders
    }

    val onPcLane get() = host == ServerHost.WINDOWS_PC

    /** The port the PC server runs on or was written for; null otherwise. */
    val pcPort: Int?
        get() = when (val s = pcStart) {
            is PcStartAnswer.Running -> s.port
            is PcStartAnswer.WroteOnly -> s.port
            else -> null
        }

    fun addFolder() {
        mediaPaths.add("")
        // The counter is bumped even when the index is unchanged, so observers still see a new
        // request.
        focusField = mediaPaths.lastIndex
        focusBump += 1
    }

    fun removeFolder(index: Int) {
        // Out-of-range indices are ignored.
        if (index !in mediaPaths.indices) return
        mediaPaths.removeAt(index)
        // Focus returns to row 0 because the removed index may no longer exist.
        focusField = 0
        focusBump += 1
    }

    /** The folders worth a line in the file — a blank row is not one. */
    val namedFolders: List<String> get() = mediaPaths.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The compose document this walkthrough writes, rebuilt on every call so it follows the
     * Anywhere toggle.
     */
    fun compose(withAnywhere: Boolean = false) = CalroliaServerCompose.generate(
        CalroliaServerRequest(
            dataPath = dataPath.trim(),
            mediaPaths = namedFolders,
            host = host ?: ServerHost.NAS,
            anywhere = if (withAnywhere) AnywhereSidecar() else null,
        ),
    )

    val offersAnywhere get() = host?.usesHostNetworking == true

    fun back(): Boolean {
        // An open row edit is closed first, before any step change.
        if (editingRow != null) { editingRow = null; return true }
        // On the Host step, an answered handoff question is undone before the walkthrough can be
        // left.
        if (handoffAnswered && step == NewServerStep.Host) {
            handoffAnswered = false
            return true
        }
        // The Anywhere step handles its own back press first and moves on only when it declines.
        if (step == NewServerStep.Anywhere && anywhere.back()) return true
        // Null leaves the back press to the caller.
        val previous = when (step) {
            NewServerStep.Host -> null
            NewServerStep.Folders -> NewServerStep.Host
            NewServerStep.Paste -> NewServerStep.Folders
            NewServerStep.Finding -> NewServerStep.Paste
            NewServerStep.PcDocker -> NewServerStep.Folders
            NewServerStep.PcWorking -> null
            NewServerStep.PcFirewall,
            NewServerStep.PcSleep,
            NewServerStep.PcAddress,
            -> null
            // On the PC lane, Owner is not reached from Finding, so there is nothing to go back
            // to.
            NewServerStep.Owner -> if (onPcLane) null else NewServerStep.Finding
            NewServerStep.Working -> null
            NewServerStep.Confirm,
            NewServerStep.Creating,
            NewServerStep.Claim,
            NewServerStep.Done,
            NewServerStep.AlreadySetUp,
            NewServerStep.Failed,
            NewServerStep.Anywhere,
            -> null
        } ?: return false
        step = previous
        return true
    }

    private companion object {
        /**
         * A folder must follow the volume root, so a bare `/volume1` gives no match. Removable
         * roots such as `/volumeusb1` fail here because digits must follow "volume" directly.
         */
        val VOLUME_ROOT = Regex("^(/volume\\d+)/[^/]", RegexOption.IGNORE_CASE)
        val REMOVABLE_VOLUME = Regex("^/volume(usb|sata)\\d+(/|$)", RegexOption.IGNORE_CASE)

        /**
         * A named folder must sit below the mount, so `/mnt/user` alone is not matched.
         */
        val UNRAID_MOUNT = Regex("^/mnt/(user|disks|remotes|addons|rootshare|disk\\d+)/[^/]")
        val QNAP_SHARE = Regex("^/share/[^/]")
        /**
         * Matches `/share` but not `/a/b`, so `/share/media` gives no suggestion from its parent.
         */
        val SINGLE_SEGMENT = Regex("^/[^/]+$")
    }
}
