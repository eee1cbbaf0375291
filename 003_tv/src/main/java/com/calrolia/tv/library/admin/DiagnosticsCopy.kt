package com.calrolia.tv.library.admin

/**
 * Everything the "Diagnostics" group says, as data.
 */
object DiagnosticsCopy {

    // --- The group itself ---------------------------------------------------------------------

    const val GROUP: String = "Diagnostics"

    /**
     * The caption sends an empty-looking library here, so the rows below should explain an empty
     * library.
     */
    const val CAPTION: String =
        "What your server can see, what it has found, and what it is holding. If a library looks empty, the answer is usually on this card."

    const val LOADING: String = "Asking your server..."

    const val NOT_READ_YET: String = "Not asked yet"

    /**
     * This is for a server that answers but lacks some readings. UNREACHABLE covers no answer at
     * all, and the two should not be shown together.
     */
    const val NEEDS_SERVER_UPDATE: String =
        "Your server needs its next update before Calrolia can show all of this. What is here is still true, and the install guide has the part that is missing."

    const val UNREACHABLE: String =
        "Calrolia could not reach your server just now. Try again in a moment."

    const val RETRY_ROW: String = "Ask again"

    // --- The first block: what the server reports --------------------------------------------

    const val ROW_REACHABLE: String = "Your server answers"

    const val ROW_VERSION: String = "Server version"

    const val ROW_ITEMS: String = "Things your server has found"

    const val ROW_SCAN: String = "Looking through your folders"

    const val ROW_HOLDING: String = "Memory in use"

    const val ROW_CEILING: String = "Memory it is allowed"

    const val ROW_ACCOUNT: String = "Calrolia account"

    const val YES: String = "Yes"

    const val NO: String = "No"

    /** The label for an absent account. */
    const val NONE: String = "None"

    const val SCAN_RUNNING: String = "Yes, right now"

    const val SCAN_IDLE: String = "Not right now"

    /** A reading the server did not make is shown as its own gap, never as a number. */
    const val NOT_STATED: String = "Not stated"

    /** The server answered, but not this particular field. */
    const val NOT_ANSWERED: String = "Your server did not answer this"

    /**
     * This is a reported absence of a limit. It is kept apart from NOT_STATED and NOT_ANSWERED so
     * it never reads like a missing reading.
     */
    const val NO_CEILING: String = "No limit set"

    /** The reassurance shown when a drive looks absent. */
    const val DELTA_FLOOR_REASSURANCE: String =
        "A drive looks absent - nothing was forgotten. Your server stopped rather than emptying a library, so plug the drive back in and everything comes back as it was."

    const val ROW_LAST_MESSAGE: String = "The last thing your server wrote down"

    // --- The second block: the folders -------------------------------------------------------

    const val MOUNTS_HEADING: String = "Folders your server can see"

    /** Shown against a folder the server cannot see at all. */
    const val MOUNT_ABSENT: String = "Your server cannot see this at all"

    /** How to move a folder: only the half naming the folder on the household's own machine is changed. */
    const val MOUNTS_FIX: String =
        "If one of these is in the wrong place, change it in your server's compose file and not here. " +
            "Each line has two halves: the part naming the folder on your own machine, and the part naming it inside your server. " +
            "Change the first half, leave the second exactly as it is, and restart your server. " +
            "Everything your household has watched then carries over. " +
            "Changing the second half instead makes every film look like one your server has never seen before."

    /** The folder tally; the last part is only said when some folders were not listed. */
    fun mountLine(folders: Int, covered: Int, more: Int): String {
        // Tally, for example: mountLine(3, 2, 0) gives "3 folder(s), 2 with a library".
        val base = "$folders folder(s), $covered with a library"
        // Zero or a negative more leaves the tail off. mountLine(3, 2, 4) gives "3 folder(s), 2
        // with a library, and 4 more not listed".
        return if (more > 0) "$base, and $more more not listed" else base
    }

    /**
     * Same text as mountLine for the same arguments, so both names always read alike.
     */
    fun mountTally(folders: Int, covered: Int, more: Int): String = mountLine(folders, covered, more)

    // --- The third block: the libraries' own names, with no number on it -----------------------

    const val LIBRARIES_EXPECT_HEADING: String = "What your libraries are looking at"

    const val ROW_UNNAMED: String = "Files that do not look named yet"

    const val UNNAMED_HINT: String =
        "A file your server cannot recognise a title in stays out of your library. Naming it \"Title (Year)\" is usually all it takes."

    // --- The copy button ---------------------------------------------------------------------

    const val COPY_ROW: String = "Copy for support"

    const val COPY_HINT: String = "Everything on this card, as text you can paste"

    /** For a device that cannot copy: the card's text is shown on screen instead. */
    const val COPY_ON_SCREEN_ROW: String = "Show everything as text"

    const val COPY_ON_SCREEN_HINT: String = "Everything on this card, as text to read out or photograph"

    /**
     * Stands in the bundle's folder section when the server lists no folders.
     */
    const val BUNDLE_NO_FOLDERS: String = "no folders yet"

    /**
     * The bundle's folder line for a server with bought titles but no folders.
     */
    const val BUNDLE_PURCHASED: String = "bought titles, no folders"

    const val COPIED: String = "Copied. Paste it wherever you are asking for help."

    const val SHOWN: String = "Here is everything on this card as text. Read it out or take a photograph of the screen."

    const val COPY_CLOSE: String = "Done"

    /** The pasted document's own title, so it arrives labelled instead of as a run of unlabelled lines. */
    const val BUNDLE_TITLE: String = "Calrolia server report"

    /**
     * Unlike the FIELD_ names, this label carries its own colon, so it is not joined with SEP.
     */
    const val BUNDLE_WHEN: String = "Taken:"

    /**
     * Block headings are in capitals so they stand out in pasted plain text, where there is no
     * other formatting.
     */
    const val BUNDLE_SERVER: String = "YOUR SERVER"

    const val BUNDLE_LIBRARY: String = "WHAT IT HAS FOUND"

    const val BUNDLE_FOLDERS: String = "FOLDERS IT CAN SEE"

    const val BUNDLE_LIBRARIES_EXPECT: String = "WHAT THE LIBRARIES LOOK AT"

    const val BUNDLE_HOLDING: String = "WHAT IT IS HOLDING"

    const val BUNDLE_ACCOUNT: String = "CALROLIA ACCOUNT"

    /**
     * The bundle's field names.
     */
    const val FIELD_REACHABLE: String = "Answers"

    /**
     * Field names are short so that "name" + SEP + value stays on one line in the pasted report.
     */
    const val FIELD_SERVER_NAME: String = "Called"

    const val FIELD_SERVER_VERSION: String = "Version"

    const val FIELD_ITEMS: String = "Things found"

    const val FIELD_SCAN: String = "Looking now"

    const val FIELD_LAST_MESSAGE: String = "Last written down"

    const val FIELD_FOLDERS: String = "Folders"

    /** What a folder row is told when part of it was not read. */
    const val FIELD_PART_UNREAD: String = "Part of it unread"

    const val FIELD_UNNAMED: String = "Files not named yet"

    const val FIELD_LIBRARIES: String = "Libraries"

    const val FIELD_IN_USE: String = "In use"

    const val FIELD_CEILING: String = "Allowed"

    const val FIELD_AT_ONCE: String = "Doing at once"

    const val FIELD_ACCOUNT: String = "Set up with"

    /**
     * The separator between a pasted row and its status.
     */
    const val SEP: String = ": "

    // --- Backups -----------------------------------------------------------------------------

    const val BACKUP_ROW: String = "Nightly copy of your library details"

    const val BACKUP_HINT: String = "What everybody has watched, and your household's own settings"

    const val BACKUP_ON: String = "On"

    const val BACKUP_OFF: String = "Off"

    const val BACKUP_OFF_LINE: String =
        "Your server is not taking a nightly copy. What everybody has watched, and where they got to, would be lost if the drive it keeps that on failed. Turning it on is one line in your server's own settings file, and the install guide walks it."

    /** The same line for a server that can be switched from here, so it does not point at the install guide. */
    const val BACKUP_OFF_LINE_SWITCHABLE: String =
        "Your server is not taking a nightly copy. What everybody has watched, and where they got to, would be lost if the drive it keeps that on failed."

    /** Shown when no copy has been taken yet. */
    const val BACKUP_NEVER_LINE: String =
        "Nothing has been copied yet. Take one now and your server will say whether it worked."

    /** The line for a server that takes a nightly copy; a missing or blank part is left out. */
    fun backupOnLine(window: String?, keepLast: Int?, lastSuccess: String?): String {
        // A null or blank window drops the clause entirely, so the sentence then reads "every
        // night." with no time. keepLast is said as given, including 0, and a blank lastSuccess is
        // left out like a blank window.
        val whenLine = window?.takeIf { it.isNotBlank() }?.let { " between $it" } ?: ""
        val kept = keepLast?.let { " The last $it are kept." } ?: ""
        val last = lastSuccess?.takeIf { it.isNotBlank() }?.let { " The last one was taken $it." } ?: ""
        // The full stop after whenLine ends the first sentence, and each optional part brings its
        // own leading space. With window "01:00-05:00", keepLast 7 and no lastSuccess, this gives
        // "...every night between 01:00-05:00. The last 7 are kept. Your films, ...".
        return "Your server takes a copy of your library details every night$whenLine.$kept$last" +
            " Your films, episodes and songs are not copied: they are already on your own drive."
    }

    // --- Turning it on and off on a switchable server ------------------------------------------

    const val BACKUP_TURN_ON: String = "Start taking a nightly copy"

    const val BACKUP_TURN_OFF: String = "Stop taking a nightly copy"

    /**
     * Same words as LOADING. They are kept as separate constants so either can change alone.
     */
    const val BACKUP_SWITCH_WORKING: String = "Asking your server..."

    /** The change was acknowledged but the next read still shows the old value: said out loud, never assumed. */
    const val BACKUP_SWITCH_NOT_CONFIRMED: String =
        "Calrolia asked, and your server is still reporting the setting it had. Give it a moment and look again."

    /** The server refused the change. */
    const val BACKUP_SWITCH_FAILED: String =
        "Calrolia could not change this on your server just now. Nothing was changed by the attempt."

    /** A server built before the switch existed cannot be switched from here. */
    const val BACKUP_SWITCH_NEEDS_UPDATE: String =
        "Your server needs its next update before Calrolia can turn this on or off from here. Until then it is one line in your server's own settings file, and the install guide walks it."

    /** Shown once a successful change has been confirmed by a re-read: the promise kept, not merely asked for. */
    fun backupSwitchDone(on: Boolean): String =
        if (on)
            "Your server is taking a nightly copy from now on. It waits for the quiet window, so the first one lands overnight rather than this minute."
        else
            "Your server has stopped taking a nightly copy. The copies it already made are still there."

    // --- Where the copy is taken, and how many are kept ---------------------------------------

    const val BACKUP_SCHEDULE_ROW: String = "Change when the copy is taken"

    const val BACKUP_SCHEDULE_HEADING: String = "Pick the quiet hours, and how many copies to keep"

    /** A start equal to the end leaves no window, so the schedule cannot be saved. */
    const val BACKUP_WINDOW_SAME: String =
        "The start and the end are the same time, so there is no quiet window to wait for. Move one of them and Calrolia can save this."

    const val BACKUP_SCHEDULE_SAVE: String = "Save this schedule"

    const val BACKUP_SCHEDULE_WORKING: String = "Saving..."

    /**
     * Unlike BACKUP_SWITCH_NOT_CONFIRMED, this one points at a server update, because an unchanged
     * schedule after saving may mean the server cannot take it.
     */
    const val BACKUP_SCHEDULE_NOT_CONFIRMED: String =
        "Calrolia asked, and your server is still reporting the schedule it had. This server may need its next update before it can be changed from here."

    /**
     * value arrives already formatted; these four rows only put it into the sentence.
     */
    fun backupStartHourRow(value: String): String = "Quiet hours start at $value - press to move an hour"

    fun backupStartMinuteRow(value: String): String = "Start minutes: $value - press to move a quarter"

    fun backupEndHourRow(value: String): String = "Quiet hours end at $value - press to move an hour"

    fun backupEndMinuteRow(value: String): String = "End minutes: $value - press to move a quarter"

    /**
     * keep is shown as passed in. The stepping to the next count is done by whoever handles the
     * press.
     */
    fun backupKeepRow(keep: Int): String = "Keep the last $keep copies - press for the next count"

    /**
     * What the chosen pair means; a window that crosses midnight is said so.
     */
    fun backupWindowPreview(start: String, end: String, crossesMidnight: Boolean): String {
        // crossesMidnight comes from the caller and is never worked out from start and end here.
        // ("23:00", "02:00", true) gives "...between 23:00 and 02:00, which is the hours around
        // midnight."
        val over = if (crossesMidnight) ", which is the hours around midnight" else ""
        return "Your server will take its copy between $start and $end$over."
    }

    /**
     * The sentence shown once a change has been confirmed by reading it back.
     */
    fun backupScheduleDone(window: String, keepLast: Int): String =
        "Your server takes its copy between $window from now on, and keeps the last $keepLast. Nothing already copied was removed by the change."

    /**
     * The count is not pluralised: 1 gives "1 copy(s) on your server".
     */
    fun backupCount(count: Int): String = "$count copy(s) on your server"

    const val BACKUP_TAKE_ROW: String = "Take a copy now"

    const val BACKUP_WORKING: String = "Taking a copy..."

    /**
     * Said only after the server reports that the copy was checked, not merely written.
     */
    const val BACKUP_DONE: String = "Your server took a copy and checked that it opens."

    const val BACKUP_FAILED: String =
        "Your server could not finish a copy. It said why in the install guide's own words, and nothing you have was changed by the attempt."

    /** Putting a copy back happens on the server before it starts, so this screen cannot do it. */
    const val BACKUP_RESTORE_LINE: String =
        "Putting a copy back is done before your server starts, by copying four files into place, so it is not something this screen can do. The install guide walks it step by step."

    // --- The update card ---------------------------------------------------------------------

    const val UPDATE_AVAILABLE: String = "A new version is available"

    /** The name of the part an update is offered for. */
    fun updateRow(part: UpdatePart): String = when (part) {
        UpdatePart.SERVER -> "Your server"
        UpdatePart.HUB -> "This app"
        UpdatePart.COMPANION -> "The watch-from-anywhere helper"
    }

    /** The offer in one sentence; the current version is only said when it is known. */
    fun updateLine(offer: UpdateOffer): String {
        // A null or blank from drops the whole first sentence, leaving only "Version <to> is
        // out."; to is put in as given.
        val from = offer.from?.takeIf { it.isNotBlank() }?.let { "You are on $it. " } ?: ""
        return from + "Version ${offer.to} is out."
    }

    const val UPDATE_COMPOSE_HOW: String =
        "Change one line in your server's compose file to this, save it, and start your server again:"

    /** The commands shown to the household to pull and restart the container. */
    fun updateCommands(containerName: String): String =
        "docker compose pull && docker compose up -d $containerName"

    const val UPDATE_COMPOSE_THEN: String =
        "Your libraries, everything watched and your household's settings all stay as they are."

    const val UPDATE_HUB_HOW: String =
        "Download the new installer and run it. Your libraries and your sign-in stay as they are."

    // --- The one-key update ------------------------------------------------------------------

    const val UPDATE_RUN_ROW: String = "Update my server now"
    /**
     * The hint says the one-key update only works where this machine wrote the compose file.
     */
    const val UPDATE_RUN_HINT: String = "This machine wrote the file, so it can change that line"

    const val UPDATE_WORKING: String = "Updating your server..."

    // --- The password reset page -------------------------------------------------------------

    const val PASSWORD_GROUP: String = "Forgotten the server password"

    /**
     * This says why the screen offers no reset, so nothing on this page should open a way to
     * change the password.
     */
    const val PASSWORD_CARD: String =
        "There is no way to reset this from here, and that is on purpose: anybody who could would only need to be on your network. Getting back in needs somebody at the machine your server runs on."

    const val PASSWORD_STEPS_HEADING: String = "What to do"

    /**
     * The list order is the order the household is told to work in. The settings file is edited
     * only after the server is stopped, so the steps must stay in this order.
     */
    val PASSWORD_STEPS: List<String> = listOf(
        "Sit at the machine your server runs on, or open the tool you use to manage it.",
        "Stop your server.",
        "In your server's own data folder, open the file that holds its settings and remove the block holding the accounts, keeping a copy of the file first.",
        "Start your server again. It will ask you to set up an owner, exactly as it did on the first day.",
        "Sign in on this device again. Your libraries, everything watched and your household's own settings are all untouched.",
    )

    const val PASSWORD_GUIDE_LINE: String =
        "The install guide has the same steps with the file names in them."

    // --- The hardware-encode card ------------------------------------------------------------

    const val QSV_ROW: String = "Use the graphics chip to convert video"
    /**
     * These match BACKUP_ON and BACKUP_OFF in text but are separate, so the two cards can be
     * worded apart.
     */
    const val QSV_ON: String = "On"
    const val QSV_OFF: String = "Off"

    /** The server did not say, and this screen will not guess. */
    const val QSV_UNKNOWN: String = "Cannot tell"

    const val QSV_UNKNOWN_LINE: String =
        "Your server does not say whether it is using the graphics chip, so Calrolia will not guess. Converting video on the graphics chip is faster and costs the machine less, and it is switched on in your server's own settings file rather than from here."

    const val QSV_ON_LINE: String =
        "Your server is converting video on the graphics chip, which is faster and costs the machine less."

    const val QSV_OFF_LINE: String =
        "Your server is converting video on its processor. On a machine with the right graphics chip this can be switched on in your server's own settings file."

    const val QSV_PROVE_HEADING: String = "Check the machine can do it first"

    const val QSV_PROVE_NOTE: String =
        "If that finishes without complaining, the machine can do it. If it says a part is missing, leave this alone: your server keeps working either way."

    /** The command that checks, inside the container, that the machine can convert on the graphics chip. */
    fun qsvProveLine(containerName: String): String = "docker exec $containerName /opt/calrolia/qsv-smoke.sh"

    // --- The re-run setup wizard -------------------------------------------------------------

    /**
     * Shown with the re-run button: it says what is kept before the steps are walked again.
     */
    const val RERUN_KEEPS: String =
        "This keeps your libraries, everything your household has watched, and the link to your Calrolia account. It only walks the steps again."
}
