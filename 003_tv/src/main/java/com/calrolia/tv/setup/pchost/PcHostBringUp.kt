package com.calrolia.tv.setup.pchost

import com.calrolia.tv.setup.CalroliaComposeResult
import com.calrolia.tv.setup.CalroliaServerCompose
import com.calrolia.tv.setup.CalroliaServerRequest
import com.calrolia.tv.setup.NewServerDoors
import com.calrolia.tv.setup.ServerHost
import kotlinx.coroutines.delay

/**
 * PcHostBringUp - the controller that sequences the PC host set-up over [PcHostOps].  Owns
 * the journal, checks every step and surfaces the fault path.
 *
 * Every subprocess call goes through the [PcHostOps] seam.  It only ever runs files it
 * wrote itself: the compose file and both scripts.
 *
 * The media folders are the caller's decision: [start] takes the paths it is given.
 */
class PcHostBringUp(
    private val ops: PcHostOps,
    private val doors: NewServerDoors,
    private val startWindowMs: Long = START_WINDOW_MS,
) {
    /**
     * This list is only ever appended to, so it grows across calls. The journal hands out a copy,
     * not this list.
     */
    private val acts = mutableListOf<PcHostAct>()

    /** What has been done, in order. */
    val journal: List<PcHostAct> get() = acts.toList()

    // ---- Before anything is installed -----------------------------------------------

    /** Is there an engine already here, with compose and a running daemon. */
    suspend fun probeDocker(): DockerState {
        acts += PcHostAct.PROBE_DOCKER
        val version = ops.exec(PcHostCommands.dockerVersion(), SHORT)
        // Not running, or not installed: either way there is no working engine.
        if (version.notStarted || (!version.ok && PcHostCommands.parseDockerVersion(version.out) == null)) {
            return DockerState.Absent
        }
        // The version may be on either stream.
        val text = version.out.ifBlank { version.err }
        val engine = PcHostCommands.parseDockerVersion(text)
        if (!PcHostCommands.engineIsNewEnough(engine)) return DockerState.TooOld(engine)

        acts += PcHostAct.PROBE_COMPOSE
        val compose = ops.exec(PcHostCommands.composeVersion(), SHORT)
        // No working compose, nothing to run.
        if (!compose.ok) return DockerState.TooOld(engine)

        acts += PcHostAct.PROBE_DAEMON
        val info = ops.exec(PcHostCommands.dockerInfo(), SHORT)
        // The engine is installed but the daemon does not answer.
        if (!info.ok) return DockerState.NotRunning(engine)

        // The compose version may be on either stream, like the engine's.
        val composeText = compose.out.ifBlank { compose.err }
        val composeVer = PcHostCommands.parseDockerVersion(composeText)
        return DockerState.Ready(engine, composeVer)
    }

    // ---- Bring the server up ----------------------------------------------------------

    /**
     * Write the files and bring the server up.  With [runIt] false only the files are
     * written.
     */
    suspend fun start(
        mediaPaths: List<String>,
        timeZone: String? = null,
        runIt: Boolean = true,
        preferredPort: Int = PcHostCommands.DEFAULT_PORT,
    ): PcStartAnswer {
        acts += PcHostAct.CHOOSE_PORT
        // No usable port means failing before any folder or file is written, so nothing is left on
        // disk.
        val port = choosePort(preferredPort)
            ?: return PcStartAnswer.Failed(
                PcHostAct.CHOOSE_PORT,
                "Every port Calrolia would use is already taken on this PC by something else. " +
                    "Close whatever is using them, or set the server up on a different machine.",
            )
        val compose = CalroliaServerCompose.generate(
            CalroliaServerRequest(
                "C:\\CalroliaServer\\data",
                mediaPaths,
                ServerHost.WINDOWS_PC,
                port,
                timeZone,
            ),
        )
        if (compose !is CalroliaComposeResult.Generated) {
            return PcStartAnswer.Failed(PcHostAct.WRITE_COMPOSE, (compose as CalroliaComposeResult.Refused).message)
        }

        // Folders, then file, then scripts - nothing is rolled back, so every step has to be
        // able to stand on the one before it.
        acts += PcHostAct.CREATE_FOLDERS
        // The parent folder comes before data inside it. The first failure stops the loop, and any
        // folder already made stays.
        for (folder in listOf("C:\\CalroliaServer", "C:\\CalroliaServer\\data")) {
            val made = ops.createDirectory(folder)
            if (made is PcIoAnswer.Failed) {
                return PcStartAnswer.Failed(PcHostAct.CREATE_FOLDERS, PcHostCopy.folderFailed(folder, made.why))
            }
        }

        acts += PcHostAct.WRITE_COMPOSE
        val wrote = ops.writeTextFile("C:\\CalroliaServer\\docker-compose.yml", compose.yaml)
        if (wrote is PcIoAnswer.Failed) {
            return PcStartAnswer.Failed(
                PcHostAct.WRITE_COMPOSE,
                PcHostCopy.writeFailed("C:\\CalroliaServer\\docker-compose.yml", wrote.why),
            )
        }

        acts += PcHostAct.WRITE_SCRIPTS
        // These are .ps1 files, so lines end in CRLF.
        val scripts = mapOf(
            "C:\\CalroliaServer\\allow-through-firewall.ps1" to PcHostCommands.firewallScript(port),
            "C:\\CalroliaServer\\keep-this-pc-awake.ps1" to PcHostCommands.sleepScript(),
        )
        for ((path, lines) in scripts) {
            // The trailing CRLF makes the file end in a line break. For example, ["a", "b"]
            // becomes "a\r\nb\r\n".
            val wrote = ops.writeTextFile(path, lines.joinToString("\r\n") + "\r\n")
            if (wrote is PcIoAnswer.Failed) {
                return PcStartAnswer.Failed(PcHostAct.WRITE_SCRIPTS, PcHostCopy.writeFailed(path, wrote.why))
            }
        }

        // With runIt false, the journal ends at WRITE_SCRIPTS and no container is started.
        if (!runIt) return PcStartAnswer.WroteOnly(port)

        acts += PcHostAct.COMPOSE_UP
        val up = ops.exec(PcHostCommands.composeUp("C:\\CalroliaServer\\docker-compose.yml", "C:\\CalroliaServer"), LONG)
        if (!up.ok) return PcStartAnswer.Failed(PcHostAct.COMPOSE_UP, PcHostCopy.upFailed(up.lastLine))

        // Wait for the server to answer on its local port.
        acts += PcHostAct.WATCH_PORT
        val url = localUrl(port)
        if (!waitForServer(url)) {
            // The logs are best effort. Their result is attached as text whatever its exit status,
            // with stderr used when stdout is blank.
            acts += PcHostAct.READ_LOGS
            // The container exists, the files are written; what is missing is diagnosis.
            val logs = ops.exec(PcHostCommands.composeLogs("C:\\CalroliaServer\\docker-compose.yml", "C:\\CalroliaServer"), SHORT)
            return PcStartAnswer.Failed(
                PcHostAct.WATCH_PORT,
                "The server started but never answered. The files are written and the " +
                    "container is there, so nothing is lost - Docker Desktop's own log for " +
                    "this container is the next place to look.",
                logs.out.ifBlank { logs.err },
            )
        }
        return PcStartAnswer.Running(url, port)
    }

    /** Probes [preferred] and then the ladder, and lets [PcHostCommands.choosePort] pick. */
    suspend fun choosePort(preferred: Int = PcHostCommands.DEFAULT_PORT): Int? {
        // Probe each once, then pick.
        val probed = LinkedHashMap<Int, Boolean>()
        // The preferred port is probed first. A ladder entry equal to it, or repeated, is probed
        // only once, and the map keeps probe order.
        for (port in listOf(preferred) + PcHostCommands.LADDER) {
            if (port !in probed) probed[port] = ops.isPortFree(port)
        }
        // A port that was never probed reads as not free, because only an explicit true counts.
        return PcHostCommands.choosePort({ probed[it] == true }, preferred)
    }

    private suspend fun waitForServer(url: String): Boolean {
        var waited = 0L
        // Only the sleeps count toward the window, not the time each probe takes. With 180 000 ms
        // and 2 000 ms polls, probes run at waited = 0, 2 000, … 178 000, so up to 90 probes, and
        // real elapsed time can run past three minutes.
        while (waited < startWindowMs) {
            if (doors.probe(url) != null) return true
            delay(POLL_MS)
            waited += POLL_MS
        }
        return false
    }

    // ---- Firewall and sleep -----------------------------------------------------------

    /**
     * Runs the firewall script Calrolia wrote, elevated, then reads the rules back to see
     * whether it took.
     */
    suspend fun allowThroughFirewall(): FirewallState {
        acts += PcHostAct.ELEVATE_FIREWALL
        val run = ops.execElevated(PcHostCommands.elevate("C:\\CalroliaServer\\allow-through-firewall.ps1"), MEDIUM)
        // The rules are read back whatever the elevated run returned. If the rule is present, the
        // answer is ALLOWED even when the prompt was refused. The refusal only matters when no
        // rule is found.
        val state = readFirewall()
        return when {
            state == FirewallState.ALLOWED -> FirewallState.ALLOWED
            run.refused -> FirewallState.DECLINED
            else -> FirewallState.FAILED
        }
    }

    suspend fun readFirewall(): FirewallState {
        acts += PcHostAct.CHECK_FIREWALL
        val out = ops.exec(PcHostCommands.firewallRuleCheck(), SHORT)
        // Any run where the rules are not found in stdout gives DECLINED, including a failed
        // check. So a refused run that leaves no rule ends as DECLINED, and a run that fails in
        // some other way ends as FAILED.
        return if (PcHostCommands.parseFirewallRules(out.out)) FirewallState.ALLOWED else FirewallState.DECLINED
    }

    /** Is this PC allowed to sleep. */
    suspend fun readSleep(): SleepReading {
        acts += PcHostAct.READ_SLEEP
        val out = ops.exec(PcHostCommands.sleepRead(), SHORT)
        return SleepReading(PcHostCommands.parseSleepSeconds(out.out.ifBlank { out.err }))
    }

    /** Stop it sleeping.  Confirms by reading rather than trusting the script's exit code. */
    suspend fun keepAwake(): SleepReading {
        acts += PcHostAct.ELEVATE_SLEEP
        // The exit result is discarded on purpose. The sleep value read afterwards is the only
        // answer.
        ops.execElevated(PcHostCommands.elevate("C:\\CalroliaServer\\keep-this-pc-awake.ps1"), MEDIUM)
        return readSleep()
    }

    // ---- Naming -------------------------------------------------------------------------

    /** The address to give the TV: the LAN address and the port; null when there is none. */
    suspend fun tvAddress(port: Int): String? {
        acts += PcHostAct.READ_LAN_ADDRESS
        val ip = ops.lanAddress() ?: return null
        return "$ip:$port"
    }

    /**
     * This is the loopback address, so it only proves the server answers on this PC. The TV gets
     * the LAN address from tvAddress.
     */
    private fun localUrl(port: Int) = "http://127.0.0.1:$port"

    companion object {
        const val SHORT = 20L
        const val MEDIUM = 120L
        const val LONG = 300L
        /**
         * 3 × 60 000 = 180 000 ms.
         */
        const val START_WINDOW_MS = 3 * 60_000L
        const val POLL_MS = 2_000L
    }
}
