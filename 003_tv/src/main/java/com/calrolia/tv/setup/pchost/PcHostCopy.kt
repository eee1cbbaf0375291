/*
 * Holds every user-facing string for setting up a server under Docker Desktop on a Windows PC,
 * grouped by stage: detection, startup, the manual route, firewall, sleep, the TV address and
 * failures. Constants are fixed text. Functions insert runtime values such as a Docker version, a
 * port, a minute count, a path or an error line. Several strings repeat the same folder path,
 * button labels and Docker Desktop setting name, so a change to one must be copied to the others.
 * The firewall text is built from PcHostCommands.firewallScript, so what is shown follows that
 * script.
 */
package com.calrolia.tv.setup.pchost

/**
 * Every word the PC lane shows, in one reviewable place.
 */
internal object PcHostCopy {

    const val LANE_NAME = "Windows PC - Docker Desktop"

    // -- Detection -------------------------------------------------------

    const val DOCKER_TITLE = "Checking what this PC already has"
    const val DOCKER_BODY =
        "Calrolia runs your server inside Docker Desktop, which is free software from " +
        "Docker that this PC needs once. Looking for it now."

    const val DOCKER_ABSENT_TITLE = "This PC needs Docker Desktop first"
    /**
     * Tells the user to press "Look again", which must stay the same as DOCKER_ABSENT_ACTION.
     */
    const val DOCKER_ABSENT_BODY =
        "Docker Desktop is free, it comes from Docker rather than from us, and Calrolia " +
        "does not install it for you - it is your machine and their licence to accept. " +
        "Get it from docker.com, run the installer, and let it restart your PC when it " +
        "asks. Then come back to this screen and press Look again. We will be here."
    const val DOCKER_ABSENT_ACTION = "Look again"
    const val DOCKER_ABSENT_WHERE = "docker.com/products/docker-desktop"

    /**
     * The version is trimmed and kept only if something is left, so null, "" and "   " all choose
     * the sentence without a version. " 27 " is shown as "version 27".
     */
    fun dockerTooOldBody(version: String?): String {
        val what = version?.trim()?.takeIf(String::isNotEmpty)
        val head = if (what == null) {
            "The Docker on this PC is older than the one Calrolia knows how to drive"
        } else {
            "The Docker on this PC is version $what, which is older than the one " +
                "Calrolia knows how to drive"
        }
        // The head has no full stop of its own, so one is added here before the fixed instruction,
        // which ends on the Look again label.
        return "$head. Open Docker Desktop, take its update, and press Look again."
    }
    const val DOCKER_TOO_OLD_TITLE = "Docker Desktop needs updating"

    const val DOCKER_STOPPED_TITLE = "Docker Desktop is here but not running"
    /**
     * The quoted setting name is escaped inside the string and appears again in
     * ADDRESS_WHILE_DOCKER, so both strings must use the same wording.
     */
    const val DOCKER_STOPPED_BODY =
        "Start Docker Desktop from your Start menu and wait for its whale to stop " +
        "moving, then press Look again. While you are in there, turn on \"Start Docker " +
        "Desktop when you sign in\" - your Calrolia server runs while Docker Desktop " +
        "runs, so that setting is what brings your server back after a restart."

    /**
     * Uses the same trim-and-blank rule as dockerTooOldBody. A blank version gives the sentence
     * without a number instead of a double space.
     */
    fun dockerReady(version: String?): String {
        val what = version?.trim()?.takeIf(String::isNotEmpty)
        return if (what == null) {
            "Docker Desktop is ready. Calrolia will do the rest."
        } else {
            "Docker Desktop $what is ready. Calrolia will do the rest."
        }
    }
    const val DOCKER_READY_TITLE = "This PC is ready"
    const val DOCKER_READY_ACTION = "Set my server up"

    // -- Standing up -----------------------------------------------------

    const val WORKING_TITLE = "Setting your server up"
    const val WORKING_BODY =
        "Writing the files and starting the server. The very first start also unpacks " +
        "the server itself, which can take a couple of minutes on a slow connection."

    /** What Calrolia is about to do, said before and not after. */
    fun whatHappensNext(port: Int): List<String> = listOf(
        "Make a folder at C:\\CalroliaServer for the server and its data.",
        "Write the server's settings file into it - you can read it, change it, " +
            "and take it with you.",
        "Start the server on port $port and wait for it to answer.",
    )

    /**
     * These paths must match the folder in whatHappensNext, the folder in BACK_UP_THIS and the cd
     * in guideCommand.
     */
    fun wroteFiles(port: Int): String =
        "Calrolia wrote C:\\CalroliaServer\\docker-compose.yml and made C:\\CalroliaServer\\data " +
            "for the server's own data. Your server will answer on port $port."

    const val BACK_UP_THIS: String =
        "Back up C:\\CalroliaServer\\data. It is the only thing here that cannot be " +
            "rebuilt: your libraries, everybody's accounts, and what they have watched. " +
            "Your films are somewhere else and Calrolia never writes to them."

    /**
     * A non-blank last line is trimmed and quoted after "It said:". A null or blank one gets a
     * message that the files exist and the user can retry.
     */
    fun upFailed(lastLine: String?): String {
        val said = lastLine?.trim()?.takeIf(String::isNotEmpty)
        return if (said == null) {
            "Docker could not start the server and did not say why. The files are " +
                "written, so you can try again from this screen."
        } else {
            "Docker could not start the server. It said: $said"
        }
    }

    const val TRY_AGAIN = "Try again"

    // -- The manual route ------------------------------------------------

    const val GUIDE_TITLE = "Everything is ready for Docker Desktop"
    /**
     * Says this is the command Calrolia would have run, so it must stay true to guideCommand. It
     * also names the Look again label.
     */
    const val GUIDE_BODY =
        "Calrolia has written the files, so there is one command left and it is the " +
        "same one Calrolia would have run. Once Docker Desktop is installed and running, " +
        "open PowerShell and paste this - then come back and press Look again."
    const val GUIDE_COPY = "Copy the command"
    const val GUIDE_COPIED = "Copied"

    const val STARTED_TITLE = "Your server is running"
    /**
     * CRLF splits the two commands, so a paste into PowerShell runs cd first, then compose.
     * GUIDE_BODY calls this the same command Calrolia would run, so the two must stay in step.
     */
    fun guideCommand(): String = "cd C:\\CalroliaServer\r\ndocker compose -p calrolia-server up -d"

    // -- The firewall ----------------------------------------------------

    const val FIREWALL_TITLE = "One click, so your TV can reach this PC"
    const val FIREWALL_BODY =
        "Windows blocks other devices from reaching this PC, and it does it silently - " +
        "no box pops up asking, so nothing looks wrong until your TV cannot find the " +
        "server. Calrolia has written the one rule that fixes it, for your home network " +
        "only. Windows will ask you to allow it once."
    /**
     * Describes the first non-comment line of firewallRules, so its wording depends on the order
     * of lines in PcHostCommands.firewallScript.
     */
    const val FIREWALL_TWICE =
        "The first line clears any older Calrolia rule, so this is safe to run more " +
        "than once. It touches nothing else in your firewall."

    /**
     * Drops lines that start with '#' at column zero, without trimming first, so an indented '#'
     * line is kept. The remaining lines are joined with CRLF, as in guideCommand, so a paste runs
     * them one at a time. For example, ["# note", "a", "b"] becomes "a\r\nb".
     */
    fun firewallRules(port: Int): String =
        PcHostCommands.firewallScript(port).filterNot { it.startsWith("#") }.joinToString("\r\n")

    fun firewallScriptIs(path: String): String =
        "The exact lines are in $path if you would rather read them there, or run them " +
            "yourself."

    const val FIREWALL_ACTION = "Allow it"
    const val FIREWALL_SKIP = "Not now"
    const val FIREWALL_ALLOWED =
        "Allowed. Your other devices can reach this PC on your home network."
    const val FIREWALL_DECLINED =
        "Not allowed yet - so this server works on this PC and nowhere else. Nothing is " +
        "broken and you can do this at any time from Settings. Until you do, your TV " +
        "and your phone will not be able to reach it."
    /**
     * Refers to "the file named above", so this text assumes firewallScriptIs has already been
     * shown with the path.
     */
    const val FIREWALL_FAILED =
        "Windows would not let Calrolia add those rules. The exact lines are in the file " +
        "named above - an administrator can run them by hand, and everything else here " +
        "is already done."

    // -- Sleeping --------------------------------------------------------

    const val SLEEP_TITLE = "This PC goes to sleep"

    /**
     * The count is inserted as given. The body promises a change only while the PC is plugged in,
     * which SLEEP_DONE repeats, so the two must agree.
     */
    fun sleepBody(minutes: Int): String =
        "Windows puts this PC to sleep after $minutes minutes of nobody using it, and " +
        "your server sleeps with it - so films stop half way and the house finds " +
        "nothing to watch. Calrolia can change that for you while the PC is plugged in. " +
        "Your battery settings stay exactly as they are, and your screen still turns " +
        "off on its own."
    const val SLEEP_ACTION = "Keep this PC awake"
    const val SLEEP_SKIP = "Leave it as it is"
    const val SLEEP_DONE = "Done. This PC will stay awake while it is plugged in."
    /**
     * Points to Windows' own Power settings rather than to Calrolia, unlike FIREWALL_DECLINED,
     * which points to Settings.
     */
    const val SLEEP_LEFT =
        "Left as it is. Your server will be there when this PC is, and asleep when it " +
        "is not - you can change it later in Windows' own Power settings."

    // -- The address -----------------------------------------------------

    const val ADDRESS_TITLE = "On your TV, type this in"
    const val ADDRESS_BODY =
        "Open Calrolia on your television, choose \"Connect to your server\", and type " +
        "this address. It is the only thing on this whole setup you have to type " +
        "anywhere else."
    const val ADDRESS_WHY_TYPED =
        "Your TV cannot find this one by itself. A server on a NAS announces itself to " +
        "the house; one inside Docker Desktop on a PC cannot, so you tell the TV where " +
        "it is, once."
    /**
     * Written for when there is no home-network address to show. It sends the user to Settings
     * under Your server instead of showing an address.
     */
    const val ADDRESS_NO_LAN =
        "This PC does not appear to be on a home network right now, so there is no " +
        "address to give your TV yet. Everything else is set up - connect this PC to " +
        "your home network and the address will be in Settings under Your server."
    /**
     * Repeats the sign-in setting from DOCKER_STOPPED_BODY, because the server runs only while
     * Docker Desktop runs.
     */
    const val ADDRESS_WHILE_DOCKER =
        "Your server runs while Docker Desktop runs. In Docker Desktop's settings, turn " +
        "on \"Start Docker Desktop when you sign in\" so your server comes back on its " +
        "own after a restart."
    const val ADDRESS_CONTINUE = "Now let's make it yours"

    // -- Failure ---------------------------------------------------------

    fun folderFailed(path: String, why: String): String =
        "Calrolia could not make the folder $path. Windows said: $why"

    /**
     * Like folderFailed, it inserts the path and the failure text verbatim, so the text from
     * Windows reaches the screen unchanged.
     */
    fun writeFailed(path: String, why: String): String =
        "Calrolia could not write $path. Windows said: $why"

    /**
     * Says every port Calrolia would try is taken, and offers closing what holds them or using
     * another machine.
     */
    const val NO_FREE_PORT =
        "Every port Calrolia would use is already taken on this PC by something else. " +
        "Close whatever is using them, or set the server up on a different machine."

    /**
     * Tells the user the files and container exist, so retrying loses nothing. It points to the
     * container's log in Docker Desktop.
     */
    const val NEVER_ANSWERED =
        "The server started but never answered. The files are written and the " +
        "container is there, so nothing is lost - Docker Desktop's own log for this " +
        "container is the next place to look."
}
