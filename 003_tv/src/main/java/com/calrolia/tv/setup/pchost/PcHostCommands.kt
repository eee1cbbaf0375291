package com.calrolia.tv.setup.pchost

/**
 * Everything the phone asks a Windows PC to do, and what it reads back.
 *
 * The commands here are the argument lists that get run, and the parsers here
 * interpret their output.
 *
 * The scripts below change a firewall and a power setting, so they say exactly
 * what they do and nothing else. They are plain lists of lines and can be
 * reviewed line by line without running a thing.
 */
object PcHostCommands {

    // ---- Where the server lives on the PC -------------------------------

    /** The folder this app keeps on a PC it sets up to run the server. */
    const val ROOT = """C:\NavarreServer"""

    /** The compose file the app writes and runs. */
    const val COMPOSE_FILE = """C:\NavarreServer\docker-compose.yml"""

    /** Where the server keeps its own data. */
    const val DATA_DIR = """C:\NavarreServer\data"""

    /** Stops the PC sleeping on mains power. */
    const val SLEEP_SCRIPT = """C:\NavarreServer\keep-this-pc-awake.ps1"""

    /** Lets other devices on the home network reach the server through the Windows firewall. */
    const val FIREWALL_SCRIPT = """C:\NavarreServer\allow-through-firewall.ps1"""

    /**
     * Bare program names, not full paths.
     */
    const val DOCKER = "docker"
    const val POWERSHELL = "powershell.exe"
    const val POWERCFG = "powercfg.exe"

    /** The compose project name the stack runs under. */
    const val PROJECT = "calrolia-server"

    /** The one firewall rule this app ever creates. */
    const val FIREWALL_RULE_TCP = "Calrolia server (LAN)"

    // ---- Ports ----------------------------------------------------------
    //
    // The preferred port comes first; the other rungs of the ladder, 100
    // apart, are tried in order after it.
    const val DEFAULT_PORT = 8096

    /**
     * 8096 plus steps of 100. choosePort moves the preferred port to the front and skips it here,
     * so no port is tried twice.
     */
    val LADDER = listOf(8096, 8196, 8296, 8396, 8496)

    // ---- The engine must be at least high enough ------------------------

    private const val MIN_ENGINE_MAJOR = 20
    /**
     * Together with the major this sets the minimum engine at 20.10.
     */
    private const val MIN_ENGINE_MINOR = 10

    /** The `powercfg /q` line that carries the AC (plugged-in) value. */
    private const val AC_INDEX = "Current AC Power Setting Index"

    /**
     * The patch part is optional, and the first dotted number in the line wins, so `Docker version
     * 28.4.1, build e180ab8` yields `28.4.1`.
     */
    private val VERSION = Regex("""\d+\.\d+(\.\d+)?""")

    // =====================================================================
    // Commands
    // =====================================================================

    /** Prints the installed Docker client version. */
    fun dockerVersion(): List<String> = listOf(DOCKER, "--version")

    /**
     * Checks the `compose` subcommand of the same client, which composeUp and composeLogs rely on.
     */
    fun composeVersion(): List<String> = listOf(DOCKER, "compose", "version")

    /** Asks the engine itself for its version, rather than the client. */
    fun dockerInfo(): List<String> =
        listOf(DOCKER, "info", "--format", "{{.ServerVersion}}")

    /**
     * Starts the stack detached, from a directory the app owns (see [ROOT]),
     * under the fixed project name [PROJECT].
     */
    fun composeUp(
        composeFile: String = COMPOSE_FILE,
        projectDirectory: String = ROOT,
    ): List<String> = listOf(
        DOCKER, "compose",
        "-f", composeFile,
        "--project-directory", projectDirectory,
        "-p", PROJECT,
        "up", "-d"
    )

    /** The last 40 lines of the stack's logs, without colour codes. */
    fun composeLogs(
        composeFile: String = COMPOSE_FILE,
        projectDirectory: String = ROOT,
    ): List<String> = listOf(
        DOCKER, "compose",
        "-f", composeFile,
        "--project-directory", projectDirectory,
        "-p", PROJECT,
        "logs", "--no-color", "--tail", "40"
    )

    /**
     * The firewall script, line by line. The comment block tells the user what
     * it does and how to undo it.
     */
    fun firewallScript(port: Int): List<String> = listOf(
        "# Calrolia - let your other devices reach this server on your HOME network only.",
        "# Written by the Calrolia app. You can read every line before you allow it, and you can",
        "# undo the whole thing with:",
        "#   Remove-NetFirewallRule -DisplayName '$FIREWALL_RULE_TCP'",
        "\$ErrorActionPreference = 'Stop'",
        "Remove-NetFirewallRule -DisplayName '$FIREWALL_RULE_TCP' -ErrorAction SilentlyContinue",
        "New-NetFirewallRule -DisplayName '$FIREWALL_RULE_TCP' -Direction Inbound " +
            "-Action Allow -Protocol TCP -LocalPort $port -Profile Private",
    )

    /** The keep-awake script, line by line: only the AC sleep and hibernate timeouts are changed. */
    fun sleepScript(): List<String> = listOf(
        "# Calrolia - stop this PC going to sleep while it is plugged in, so your household does not",
        "# lose the server every night. Your battery settings are NOT changed, and your screen still",
        "# turns off on its own schedule. To undo it, set 'Sleep after' back in Windows' own",
        "# Power & battery settings, or run:",
        "#   powercfg /change standby-timeout-ac <minutes>",
        "\$ErrorActionPreference = 'Stop'",
        "powercfg /change standby-timeout-ac 0",
        "powercfg /change hibernate-timeout-ac 0",
    )

    /**
     * Runs [scriptPath] in an elevated, hidden PowerShell and waits for it to
     * finish. Single quotes in the path are doubled so it stays one literal.
     */
    fun elevate(scriptPath: String): List<String> = listOf(
        POWERSHELL, "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command",
        "Start-Process -FilePath powershell.exe -Verb RunAs -WindowStyle Hidden -Wait " +
            "-ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-File','${scriptPath.replace("'", "''")}'"
    )

    /** Safe to run unelevated: it only looks. Prints `<rule>=yes` or `<rule>=no` per rule. */
    fun firewallRuleCheck(): List<String> =
        listOf(
            POWERSHELL, "-NoProfile", "-Command",
            "@('$FIREWALL_RULE_TCP') | ForEach-Object { " +
                "if (Get-NetFirewallRule -DisplayName \$_ -ErrorAction SilentlyContinue) " +
                "{ Write-Output (\$_ + '=yes') } else { Write-Output (\$_ + '=no') } }"
        )

    /** Reads the current scheme's sleep-after setting; needs no elevation. */
    fun sleepRead(): List<String> =
        listOf(POWERCFG, "/q", "SCHEME_CURRENT", "SUB_SLEEP", "STANDBYIDLE")

    // =====================================================================
    // Interpretation
    // =====================================================================

    /** `28.4.1`, out of `Docker version 28.4.1, build e180ab8`. */
    fun parseDockerVersion(line: String?): String? =
        VERSION.find(line.orEmpty())?.value

    /** Compares major.minor as numbers — string comparison would rank 9.0 above 20.10. */
    fun engineIsNewEnough(version: String?): Boolean {
        // No version means the engine could not be read, so it does not pass.
        if (version == null) return false
        // Each piece keeps only its leading digits, so `28.4.1-rc1` gives [28, 4, 1]; a piece that
        // starts with no digit is dropped.
        val parts = version.split('.').mapNotNull {
            it.takeWhile(Char::isDigit).toIntOrNull()
        }
        // An unreadable version counts as too old, never as good enough.
        if (parts.isEmpty()) return false
        val major = parts[0]
        // A bare major such as `20` reads as 20.0 and fails the 20.10 minimum.
        val minor = parts.getOrElse(1) { 0 }
        // 28.4 passes on major alone, 20.9 fails and 20.10 passes.
        return major > MIN_ENGINE_MAJOR ||
            (major == MIN_ENGINE_MAJOR && minor >= MIN_ENGINE_MINOR)
    }

    /**
     * Sleep timeout on AC, in seconds: 0 means it never sleeps. `powercfg`
     * reports the value in hex (`0x...`), so that prefix is parsed as base 16.
     */
    fun parseSleepSeconds(output: String?): Int? {
        // No output gives null rather than 0, so a failed read is never taken as never sleeps.
        if (output == null) return null
        // Only the first AC line is read. With no such line the result is null, meaning unknown,
        // which differs from 0, meaning never sleeps.
        val line = output.lines().firstOrNull { it.contains(AC_INDEX, ignoreCase = true) } ?: return null
        // The value follows the last colon. A line with no colon is used whole and will usually
        // fail to parse.
        val value = line.substringAfterLast(':').trim()
        return if (value.startsWith("0x", ignoreCase = true)) {
            // For example, `0x00000384` is 900 seconds (15 minutes). A hex value beyond Int range
            // gives null, not a wrapped number.
            value.drop(2).toIntOrNull(16)
        } else {
            // A plain decimal is also accepted; anything else gives null.
            value.toIntOrNull()
        }
    }

    /** Reads [firewallRuleCheck]'s output. Anything unexpected is *not* opened. */
    fun parseFirewallRules(output: String?): Boolean =
        output.orEmpty().contains("$FIREWALL_RULE_TCP=yes")

    /**
     * Which port the server gets on this PC: [preferred] first, then the rest
     * of [LADDER], the first one [isFree] accepts; null if none is free.
     */
    fun choosePort(isFree: (Int) -> Boolean, preferred: Int = DEFAULT_PORT): Int? =
        (listOf(preferred) + LADDER.filter { it != preferred }).firstOrNull(isFree)
}
