/*
 * Holds the user-facing wording for the diagnostics card and the areas hung off it: server
 * reachability and scan rows, the folder tally, the pasteable support report, the nightly-copy
 * switch and schedule, update steps, password recovery and video conversion on the graphics chip.
 * Most entries are compile-time string constants that callers read directly. The functions build
 * sentences from values the caller passes in, choosing singular or plural wording from a count and
 * dropping whole clauses when an input is null or blank. The object keeps no mutable state, so any
 * function can be called in any order.
 */
package com.calrolia.tv.library.admin

/**
 * The words on the Diagnostics group and on the card under it.
 */
internal object DiagnosticsCopy {

    const val GROUP = "Diagnostics"

    const val CAPTION =
        "What your server can see, what it has found, and what it is holding. " +
            "If a library looks empty, the answer is usually on this card."

    /**
     * Kept apart from BACKUP_SWITCH_WORKING even though both read the same, so either can be
     * reworded without touching the other.
     */
    const val LOADING = "Asking your server..."

    const val NOT_READ_YET = "Not asked yet"

    const val NEEDS_SERVER_UPDATE =
        "Your server needs its next update before Calrolia can show all of this. " +
            "What is here is still true, and help.example/updating has the steps."

    const val UNREACHABLE =
        "Calrolia could not reach your server just now. Try again in a moment."

    const val RETRY_ROW = "Ask again"

    const val ROW_REACHABLE = "Your server answers"
    const val ROW_VERSION = "Server version"
    const val ROW_ITEMS = "Things your server has found"
    const val ROW_SCAN = "Looking through your folders"
    const val ROW_HOLDING = "Memory in use"
    const val ROW_CEILING = "Memory it is allowed"
    const val ROW_ACCOUNT = "Calrolia account"

    const val YES = "Yes"
    const val NO = "No"
    const val NONE = "None"
    const val SCAN_RUNNING = "Yes, right now"
    const val SCAN_IDLE = "Not right now"
    const val NOT_STATED = "Not stated"
    /**
     * A separate constant from NOT_STATED, so the two can be worded differently without changing
     * each other.
     */
    const val NOT_ANSWERED = "Your server did not answer this"

    /** No memory ceiling set at all. */
    const val NO_CEILING = "No limit set"

    /**
     * Reassurance text tied to ROW_LAST_MESSAGE below, which shows the note it refers to.
     */
    const val DELTA_FLOOR_REASSURANCE =
        "Your server keeps a note of the last problem it met while scanning. " +
            "If the note says a drive looks absent, nothing was forgotten: " +
            "plug the drive back in and everything comes back as it was."

    const val ROW_LAST_MESSAGE = "The last thing your server wrote down"

    const val MOUNTS_HEADING = "Folders your server can see"

    const val MOUNT_ABSENT = "Your server cannot see this at all"

    /**
     * The two halves are described by role rather than by syntax, so the same wording holds
     * whichever way the compose line is laid out.
     */
    const val MOUNTS_FIX =
        "If one of these is in the wrong place, change it in your server's " +
            "compose file and not here. Each line has two halves: the part " +
            "naming the folder on your own machine, and the part naming it " +
            "inside your server. Change the first half, leave the second " +
            "exactly as it is, and restart your server. Everything your " +
            "household has watched then carries over. Changing the second " +
            "half instead makes every film look like one your server has " +
            "never seen before."

    const val LIBRARIES_EXPECT_HEADING = "What your libraries are looking at"
    const val ROW_UNNAMED = "Files that do not look named yet"
    const val UNNAMED_HINT =
        "A file your server cannot recognise a title in stays out of your " +
            "library. Naming it \"Title (Year)\" is usually all it takes."

    const val COPY_ROW = "Copy for support"
    const val COPY_HINT = "Everything on this card, as text you can paste"
    const val COPY_ON_SCREEN_ROW = "Show everything as text"
    const val COPY_ON_SCREEN_HINT =
        "Everything on this card, as text to read out or photograph"

    /** In the report rather than on screen. */
    const val BUNDLE_NO_FOLDERS = "no folders yet"

    /**
     * Sits beside BUNDLE_NO_FOLDERS, whose comment places it in the report; this one reads as a
     * short lower-case phrase in the same style.
     */
    const val BUNDLE_PURCHASED = "bought titles, no folders"

    const val COPIED =
        "Copied. Paste it wherever you are asking for help."

    const val SHOWN =
        "Here is everything on this card as text. Read it out or take a photograph of the screen."

    const val COPY_CLOSE = "Done"

    // The report. It is read on its own, pasted into a chat, so every line
    // names what it is about.

    const val BUNDLE_TITLE = "Calrolia server report"
    /**
     * The upper-case constants from here on head sections of the report, so the pasted text can be
     * scanned by section.
     */
    const val BUNDLE_WHEN = "Taken:"
    const val BUNDLE_SERVER = "YOUR SERVER"
    const val BUNDLE_LIBRARY = "WHAT IT HAS FOUND"
    const val BUNDLE_FOLDERS = "FOLDERS IT CAN SEE"
    const val BUNDLE_LIBRARIES_EXPECT = "WHAT THE LIBRARIES LOOK AT"
    const val BUNDLE_HOLDING = "WHAT IT IS HOLDING"
    const val BUNDLE_ACCOUNT = "CALROLIA ACCOUNT"

    /**
     * Field labels are short and meant to be followed by SEP and a value, so FIELD_SERVER_VERSION
     * with SEP and "2.1.0" reads "Version: 2.1.0".
     */
    const val FIELD_REACHABLE = "Answers"
    const val FIELD_SERVER_NAME = "Called"
    const val FIELD_SERVER_VERSION = "Version"
    const val FIELD_ITEMS = "Things found"
    const val FIELD_SCAN = "Looking now"
    const val FIELD_LAST_MESSAGE = "Last written down"
    const val FIELD_FOLDERS = "Folders"
    const val FIELD_PART_UNREAD = "Part of it unread"

    const val FIELD_UNNAMED = "Files not named yet"
    const val FIELD_LIBRARIES = "Libraries"
    const val FIELD_IN_USE = "In use"
    const val FIELD_CEILING = "Allowed"
    const val FIELD_AT_ONCE = "Doing at once"
    const val FIELD_ACCOUNT = "Set up with"

    /** Between a field name and its value. */
    const val SEP = ": "

    // -------------------------------------------------------------------
    // The backup row.
    //
    // The setting lives in your server's own settings file, so Calrolia's
    // part on every line is asking, reading, and saying what your server
    // answered.
    // -------------------------------------------------------------------

    const val BACKUP_ROW = "Nightly copy of your library details"
    const val BACKUP_HINT = "What everybody has watched, and your household's own settings"

    /**
     * These repeat QSV_ON and QSV_OFF word for word but are separate constants, so a change to one
     * row never reaches the other.
     */
    const val BACKUP_ON = "On"
    const val BACKUP_OFF = "Off"

    /** The answer that tells an owner something is wrong, so it says what is lost. */
    const val BACKUP_OFF_LINE =
        "Your server is not taking a nightly copy. What everybody has watched, and " +
            "where they got to, would be lost if the drive it keeps that on failed. " +
            "Turning it on is one line in your server's own settings file, and " +
            "help.example/server-settings walks it, in the part about the nightly copy."

    /**
     * Same first two sentences as BACKUP_OFF_LINE without the pointer to the settings file, for
     * use where the switch row can turn the copy on directly.
     */
    const val BACKUP_OFF_LINE_SWITCHABLE =
        "Your server is not taking a nightly copy. What everybody has watched, and " +
            "where they got to, would be lost if the drive it keeps that on failed."

    const val BACKUP_NEVER_LINE =
        "Nothing has been copied yet. Take one now and your server will say whether " +
            "it worked."

    // The switch row. The label is the action, so the toggle state is never
    // ambiguous.

    const val BACKUP_TURN_ON = "Start taking a nightly copy"
    /**
     * The label names the action rather than the state, so BACKUP_TURN_ON appears while the copy
     * is off and BACKUP_TURN_OFF while it is on.
     */
    const val BACKUP_TURN_OFF = "Stop taking a nightly copy"
    const val BACKUP_SWITCH_WORKING = "Asking your server..."
    /**
     * Covers the case where the request went through but the setting read back afterwards is still
     * the old one; it asks the user to look again rather than calling it a failure.
     */
    const val BACKUP_SWITCH_NOT_CONFIRMED =
        "Calrolia asked, and your server is still reporting the setting it had. " +
            "Give it a moment and look again."
    const val BACKUP_SWITCH_FAILED =
        "Calrolia could not change this on your server just now. Nothing was changed " +
            "by the attempt."
    const val BACKUP_SWITCH_NEEDS_UPDATE =
        "Your server needs its next update before Calrolia can turn this on or off " +
            "from here. Until then it is one line in your server's own settings " +
            "file, and help.example/server-settings walks it, in the part about the " +
            "nightly copy."

    // The schedule card. Rows that step on each press rather than fields to
    // type in; minutes move by quarter-hours.

    const val BACKUP_SCHEDULE_ROW = "Change when the copy is taken"
    const val BACKUP_SCHEDULE_HEADING = "Pick the quiet hours, and how many copies to keep"

    /** A window whose start and end are the same time has no width. */
    const val BACKUP_WINDOW_SAME =
        "The start and the end are the same time, so there is no quiet window to " +
            "wait for. Move one of them and Calrolia can save this."

    const val BACKUP_SCHEDULE_SAVE = "Save this schedule"
    const val BACKUP_SCHEDULE_WORKING = "Saving..."
    const val BACKUP_SCHEDULE_NOT_CONFIRMED =
        "Calrolia asked, and your server is still reporting the schedule it had. " +
            "This server may need its next update before it can be changed from here."

    /**
     * Each of these four rows takes its value already formatted, so padding such as "07" against
     * "7" is decided by the caller and not here.
     */
    fun backupStartHourRow(value: String): String =
        "Quiet hours start at $value - press to move an hour"

    fun backupStartMinuteRow(value: String): String =
        "Start minutes: $value - press to move a quarter"

    fun backupEndHourRow(value: String): String =
        "Quiet hours end at $value - press to move an hour"

    fun backupEndMinuteRow(value: String): String =
        "End minutes: $value - press to move a quarter"

    /**
     * Only a count of exactly 1 gets the singular wording; any other value, 0 included, takes the
     * plural form, so keep = 3 gives "Keep the last 3 copies - press for the next count".
     */
    fun backupKeepRow(keep: Int): String =
        if (keep == 1) "Keep only the last copy - press for the next count"
        else "Keep the last $keep copies - press for the next count"

    /** What a chosen window sounds like read aloud. */
    fun backupWindowPreview(start: String, end: String, crossesMidnight: Boolean): String {
        // Whether the window crosses midnight is given by the caller rather than worked out from
        // start and end, so start "23:00", end "05:00" and true give "Your server will take its
        // copy between 23:00 and 05:00, which is the hours around midnight."
        val over = if (crossesMidnight) ", which is the hours around midnight" else ""
        return "Your server will take its copy between $start and $end$over."
    }

    /** The line confirming a saved schedule. */
    fun backupScheduleDone(window: String, keepLast: Int): String =
        "Your server takes its copy between $window from now on, and keeps " +
            (if (keepLast == 1) "only the last one" else "the last $keepLast") +
            ". Nothing already copied was removed by the change."

    const val BACKUP_TAKE_ROW = "Take a copy now"
    const val BACKUP_WORKING = "Taking a copy..."

    /**
     * Claims the copy was both made and checked, so it belongs only to a success reported by the
     * server.
     */
    const val BACKUP_DONE = "Your server took a copy and checked that it opens."
    const val BACKUP_FAILED =
        "Your server could not finish a copy, and nothing you have was changed by " +
            "the attempt."

    /**
     * Restoring is explained and not offered as a row, because the steps happen before the server
     * starts.
     */
    const val BACKUP_RESTORE_LINE =
        "Putting a copy back is done before your server starts, by copying four " +
            "files into place, so it is not something this screen can do. " +
            "help.example/server-settings walks it step by step, in the part about " +
            "putting a copy back."

    /**
     * Zero gets its own sentence instead of "0 copies"; otherwise counted picks the form, so 1
     * gives "1 copy on your server" and 5 gives "5 copies on your server".
     */
    fun backupCount(count: Int): String =
        if (count == 0) "No copies on your server yet"
        else "${counted(count, "copy", "copies")} on your server"

    // -------------------------------------------------------------------
    // Updates.
    // -------------------------------------------------------------------

    const val UPDATE_AVAILABLE = "A new version is available"

    /**
     * This when is used as a value and has no else branch, so it compiles only while it covers
     * every UpdatePart; a new entry fails the build until it gets a label here.
     */
    fun updateRow(part: UpdatePart): String = when (part) {
        UpdatePart.SERVER -> "Your server"
        UpdatePart.HUB -> "This app"
        UpdatePart.COMPANION -> "The watch-from-anywhere helper"
    }

    /**
     * "You are on 2.0.13. Version 2.1.0 is out." The first sentence is left
     * out when the offer does not say what you are running.
     */
    fun updateLine(offer: UpdateOffer): String {
        // A null, empty or whitespace-only from drops the first sentence, so from "  " and to
        // "2.1.0" give just "Version 2.1.0 is out."; to is inserted as it stands.
        val from = offer.from?.takeIf { it.isNotBlank() }?.let { "You are on $it. " } ?: ""
        return "${from}Version ${offer.to} is out."
    }

    const val UPDATE_COMPOSE_HOW =
        "Change one line in your server's compose file to this:"

    /**
     * One long constant because the steps depend on each other: stop, edit through the project,
     * then apply, since a plain restart keeps the old version.
     */
    const val UPDATE_COMPOSE_NAS =
        "On a NAS, do it in your NAS's Docker app: stop the Calrolia project, " +
            "change the line through the project's own edit, and apply it. " +
            "Applying downloads the new version and rebuilds your server, " +
            "which can take a few minutes; a plain stop and start keeps the " +
            "old version. On a TerraMaster the project's row reads Running... " +
            "when it is done, and a red Failed to build means the version could " +
            "not be fetched: edit the line back to the version you had and " +
            "apply it again. Steps for each NAS: help.example/updating"

    const val UPDATE_COMPOSE_TERMINAL =
        "With a terminal, it is these two:"

    /**
     * The name goes into the command exactly as given, and the shell's && runs the second command
     * only when the pull succeeds.
     */
    fun updateCommands(containerName: String): String =
        "docker compose pull && docker compose up -d $containerName"

    const val UPDATE_COMPOSE_THEN =
        "Your libraries, everything watched and your household's settings " +
            "all stay as they are."

    const val UPDATE_HUB_HOW =
        "Download the new installer and run it. Your libraries and your " +
            "sign-in stay as they are."

    const val UPDATE_RUN_ROW = "Update my server now"
    /**
     * Pairs with UPDATE_RUN_ROW and explains why this machine is able to edit the line.
     */
    const val UPDATE_RUN_HINT =
        "This machine wrote the file, so it can change that line"
    const val UPDATE_WORKING = "Updating your server..."

    // -------------------------------------------------------------------
    // A forgotten server password.
    // -------------------------------------------------------------------

    const val PASSWORD_GROUP = "Forgotten the server password"

    /**
     * The card states outright that a reset is impossible from here, so the steps below are the
     * only route it offers.
     */
    const val PASSWORD_CARD =
        "There is no way to reset this from here, and that is on purpose: " +
            "anybody who could would only need to be on your network. Getting " +
            "back in needs somebody at the machine your server runs on."

    const val PASSWORD_STEPS_HEADING = "What to do"

    /**
     * A read-only List rather than a const, since const covers only primitives and String; the
     * entries are steps in order, and the restart step relies on the block added in the step
     * before it.
     */
    val PASSWORD_STEPS: List<String> = listOf(
        "Sit at the machine your server runs on, or open the tool you use to manage it.",
        "In your server's own data folder, open the file that holds its settings, keeping a copy of the file first.",
        "Add a RecoverPasswords block naming the owner and a new password, exactly as help.example/server-settings shows it.",
        "Restart your server. It sets the new password, then empties the block by itself, so there is nothing left in the file to remember to delete.",
        "Sign in with the new password. Your libraries, everything watched and your household's own settings are all untouched.",
    )

    /** Points at the place that already shows these steps line by line. */
    const val PASSWORD_GUIDE_LINE =
        "help.example/server-settings has the same steps with the exact lines, " +
            "in the part about a lost password."

    // -------------------------------------------------------------------
    // Hardware acceleration for converting video.
    // -------------------------------------------------------------------

    const val QSV_ROW = "Use the graphics chip to convert video"

    const val QSV_ON = "On"
    const val QSV_OFF = "Off"
    /**
     * Used when the server gives no answer at all, as the QSV_UNKNOWN_LINE comment describes, so
     * it must not be swapped for QSV_OFF.
     */
    const val QSV_UNKNOWN = "Cannot tell"

    /**
     * When your server will not say which side it is on. Absent means the
     * server has not answered that question, not that the answer is no.
     */
    const val QSV_UNKNOWN_LINE =
        "Your server does not say whether it is using the graphics chip, so " +
            "Calrolia will not guess. Converting video on the graphics chip is " +
            "faster and costs the machine less, and it is switched on in your " +
            "server's own settings file rather than from here - help.example/" +
            "server-settings walks it."

    const val QSV_ON_LINE =
        "Your server is converting video on the graphics chip, which is " +
            "faster and costs the machine less."

    const val QSV_OFF_LINE =
        "Your server is converting video on its processor. On a machine " +
            "with the right graphics chip this can be switched on in your " +
            "server's own settings file - help.example/server-settings walks it."

    const val QSV_PROVE_HEADING = "Check the machine can do it first"
    /**
     * Read after the command from qsvProveLine, and tells the user what either outcome means.
     */
    const val QSV_PROVE_NOTE =
        "If that finishes without complaining, the machine can do it. " +
            "If it says a part is missing, leave this alone: your server " +
            "keeps working either way."

    /**
     * Runs a script inside the named container; the name is inserted as it stands, so it must
     * match the running container for the check to reach it.
     */
    fun qsvProveLine(containerName: String): String =
        "docker exec $containerName /opt/calrolia/qsv-smoke.sh"

    /**
     * Shown where a setup is run again, and lists what stays untouched.
     */
    const val RERUN_KEEPS =
        "This keeps your libraries, everything your household has watched, " +
            "and the link to your Calrolia account. It only walks the steps again."

    // Counts and the phrases built from them.

    /** "1 folder" and "2 folders", decided by the count rather than assumed plural. */
    private fun counted(n: Int, one: String, many: String): String =
        if (n == 1) "1 $one" else "$n $many"

    /** The folder tally, or "no folders" when there are none listed or unlisted. */
    fun mountLine(folders: Int, covered: Int, more: Int): String {
        // Returns "no folders" only when both listed and unlisted counts are zero, and covered is
        // ignored in that case; folders = 0 with more = 2 still gives "0 folders, 0 with a
        // library, and 2 more not listed".
        if (folders == 0 && more == 0) return "no folders"
        // Only the folder count is made plural; covered is printed bare after it, so 3, 2 gives "3
        // folders, 2 with a library".
        val base = "${counted(folders, "folder", "folders")}, $covered with a library"
        // The extra clause appears only for a positive more, so 1, 1, 4 gives "1 folder, 1 with a
        // library, and 4 more not listed".
        return if (more > 0) "$base, and $more more not listed" else base
    }

    /** Same as [mountLine]. */
    fun mountTally(folders: Int, covered: Int, more: Int): String =
        mountLine(folders, covered, more)

    // -------------------------------------------------------------------
    // Backups.
    // -------------------------------------------------------------------

    /**
     * The line for a server that is taking its nightly copy: the window, how
     * many are kept and when the last one was taken, each left out when not
     * known.
     */
    fun backupOnLine(
        window: String?,
        keepLast: Int?,
        lastSuccessUtc: String?,
        clock: DeviceClock = deviceClock(),
    ): String {
        // A null or blank window drops the clause entirely, leaving "every night." with no stray
        // space before the full stop.
        val whenLine = window?.takeIf { it.isNotBlank() }?.let { " between $it" } ?: ""
        // A null keepLast leaves the kept sentence out; 1 takes the singular wording and any other
        // number the plural.
        val kept = keepLast?.let {
            if (it == 1) " The last copy is kept." else " The last $it are kept."
        } ?: ""
        // The ?.let means a null from HumanTime.sentence, for an unknown or unreadable time, drops
        // this sentence instead of printing a placeholder; the clock defaults to deviceClock() on
        // each call unless one is passed in.
        val last = HumanTime.sentence(lastSuccessUtc, clock)?.let {
            " The last one was taken $it."
        } ?: ""

        // The clauses are joined with their own leading spaces, so window "01:00 and 05:00",
        // keepLast 7 and no readable last time give "...every night between 01:00 and 05:00. The
        // last 7 are kept. Your films, episodes and songs are not copied: they are already on your
        // own drive."
        return "Your server takes a copy of your library details every night" +
            "$whenLine.$kept$last Your films, episodes and songs are not copied: " +
            "they are already on your own drive."
    }

    /** The report one switch of the nightly copy came back with. */
    fun backupSwitchDone(on: Boolean): String =
        if (on)
            "Your server is taking a nightly copy from now on. It waits for the " +
                "quiet window, so the first one lands overnight rather than this minute."
        else
            "Your server has stopped taking a nightly copy. The copies it already made are still there."
}
