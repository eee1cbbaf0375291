package com.calrolia.tv.library.admin

/**
 * Everything the Libraries section of admin Settings says, in one place.
 */
object LibraryAdminCopy {
    const val GROUP = "Libraries"

    const val CAPTION =
        "Add a library, rename one, give one another folder, or remove one."

    const val LOADING = "Reading your libraries..."

    /**
     * Distinct from NO_LIBRARIES: an unreachable server tells us nothing about whether any
     * libraries exist.
     */
    const val UNREACHABLE =
        "Calrolia could not reach your server just now, so it cannot show your libraries. Try again in a moment."

    const val RETRY_ROW = "Try again"

    /**
     * Covers the whole section. SETTINGS_NEEDS_SERVER_UPDATE below is the shorter form for a
     * single setting.
     */
    const val NEEDS_SERVER_UPDATE =
        "Your server needs its next update before Calrolia can change your libraries from here. Everything you watch is unaffected, and help.example/updating has the steps."

    const val SETTINGS_NEEDS_SERVER_UPDATE =
        "Your server needs its next update before Calrolia can change this from here."

    const val NO_LIBRARIES =
        "Your server has no libraries yet. Add one below and Calrolia will start filling it in."

    /**
     * Also returned by refusalFor for the "purchased-library" outcome, so rewording this changes
     * that refusal line too.
     */
    const val PURCHASED_ROW_HINT = "Bought titles, not files on your server - nothing to change here"

    // --- the list ------------------------------------------------------------------

    /**
     * The kind of library and where it lives: its only folder, how many folders it
     * has, or that it has none yet. A purchased library has no folders and says so.
     */
    fun libraryHint(library: AdminLibrary): String {
        // Checked before roots, so a purchased library always reads as having no folders, whatever
        // its roots list holds.
        if (library.purchased) return "${library.kindLabel} - bought titles, no folders"
        // Three shapes by count: none, exactly one shown by its path, or a count. Two roots give
        // "<kindLabel> - 2 folders".
        val folders = when (library.roots.size) {
            0 -> "no folders yet"
            // A lone root is shown as the full path string, unshortened.
            1 -> library.roots.first()
            else -> "${library.roots.size} folders"
        }
        return "${library.kindLabel} - $folders"
    }

    fun mountMissing(mount: String) =
        "Your server cannot see \"$mount\" at all, so nothing in it can become a library. " +
            "The folder is named in your server's compose file; check that the drive is " +
            "plugged in and that the line still points at it."

    // --- adding one ----------------------------------------------------------------

    const val ADD_ROW = "Add a library"
    const val ADD_HINT = "Pick a folder your server can already see"

    const val ADD_CAPTION =
        "These are the folders on your server that have no library yet. Pick one and " +
            "Calrolia will name it and work out what kind of library it is."

    /** Said instead of the rows when there is nowhere left to put one. */
    const val ADD_NOTHING_LEFT =
        "Every folder your server can see already has a library. To add another, put a " +
            "folder on the drive your server reads and it will appear here."

    /**
     * The proposed name is quoted here. addActionHint carries the kind and the path, so the two
     * lines never repeat each other.
     */
    fun addAction(offer: FolderOffer) = "Add \"${offer.proposedName}\""
    fun addActionHint(offer: FolderOffer) = "${offer.kindLabel} - ${offer.path}"

    const val ADD_WORKING = "Adding it..."

    fun added(name: String) =
        "\"$name\" is a library now. Your server will work through the folder in the " +
            "background, so titles appear over the next few minutes rather than all at once."

    // --- renaming one --------------------------------------------------------------

    const val RENAME_ROW = "Rename"
    const val RENAME_HINT = "Just the name - nothing else changes"
    const val RENAME_FIELD_LABEL = "What should this library be called?"
    const val RENAME_ACTION = "Save the new name"
    const val RENAME_WORKING = "Saving..."

    fun renamed(name: String) = "It is called \"$name\" now."

    const val RENAME_UNCHANGED = "That is already its name, so nothing changed."

    // --- giving a library another folder -------------------------------------------

    const val ADD_ROOT_ROW = "Add a folder to this library"
    const val ADD_ROOT_HINT = "Explains what it costs before anything happens"

    /** The cost, said before anything happens. */
    const val ADD_ROOT_EXPLAIN =
        "Giving a library another folder changes its identity, so everyone who was " +
            "allowed to see it has to be allowed again, and every device that had it " +
            "chosen has to choose it again. Nothing anybody watched is lost: films and " +
            "episodes keep their own identities, so watched marks and resume points stay " +
            "exactly where they are."

    /**
     * Steers toward picking rather than typing. The "no-such-folder" line in refusalFor makes the
     * same point after the fact.
     */
    const val ADD_ROOT_PATH_NOTE =
        "Pick a folder from the list. These are the folders your server can see, which " +
            "is not always what the folder is called on the machine it lives on."

    const val ADD_ROOT_ACTION = "Yes, add that folder"
    const val ADD_ROOT_CANCEL = "Leave this library alone"

    const val ADD_ROOT_WORKING = "Adding the folder..."

    /** Said once the folder is added, with how many items came across with it. */
    fun rootAdded(itemsCarried: Int) =
        "The folder is part of this library now, and ${carried(itemsCarried)} came " +
            "across with it. Nobody can see this library until you allow them again, so " +
            "check who is allowed next."

    /**
     * Only 1 takes the singular, and 0 reads as "nothing". rootAdded(2) says "...and 2 things came
     * across with it." A negative count falls through to the plural branch.
     */
    private fun carried(n: Int) = when (n) {
        0 -> "nothing"
        1 -> "1 thing"
        else -> "$n things"
    }

    // --- rebuilding a library into the right shape ---------------------------------

    const val RETYPE_ROW = "Change what kind of library this is"
    /**
     * Names the loss in the hint itself, because RETYPE_EXPLAIN makes clear the watch history goes
     * with the library.
     */
    const val RETYPE_HINT = "Removes it and adds it again, which costs your watch history here"

    /** Says what it costs before anything happens, and exactly what. */
    const val RETYPE_EXPLAIN =
        "A library's kind cannot be changed, so Calrolia has to remove this library and " +
            "add it again. The files on your drive are not touched, but what everybody " +
            "has watched in this library, and where they got to, is part of the library " +
            "rather than the files - so it goes. If that matters more than the kind being " +
            "right, leave it as it is. Calrolia will remove it and then offer you the same " +
            "folder straight away, with the kinds to pick from."

    /** Asked once the old library is gone and its folder is offered again. */
    const val RETYPE_PICK_CAPTION = "What kind of library should this folder be?"

    const val RETYPE_ABANDON = "Leave the folder without a library"
    const val RETYPE_ACTION = "Yes, remove it and add it again"
    const val RETYPE_CANCEL = "Leave it as it is"

    /**
     * Said after the old library is gone and before a kind is picked, so the folder has no library
     * at this point.
     */
    fun retypeRemoved(name: String) =
        "\"$name\" is gone, and the folder it covered is below. Pick the kind you want " +
            "and Calrolia will add it again. If you leave now, the folder stays on your " +
            "drive and you can add it back from this card whenever you like."

    fun retypeKindRow(kindLabel: String) = "Add it as \"$kindLabel\""

    // --- removing a library --------------------------------------------------------

    const val REMOVE_ROW = "Remove this library"
    const val REMOVE_HINT = "Your files stay where they are"

    /** Says exactly what goes and exactly what stays. */
    fun removeExplain(library: AdminLibrary) =
        "Remove \"${library.name}\" from your server? The shelf goes, and so does what " +
            "everybody has watched in it and where they got to. Your files are not " +
            "touched - every film, episode and song stays exactly where it is on your " +
            "drive, and you can add the folder back as a library at any time."

    /**
     * Names the library the same way removeExplain does, so the question and the confirm row point
     * at one library.
     */
    fun removeConfirm(library: AdminLibrary) = "Yes, remove \"${library.name}\""
    const val REMOVE_CANCEL = "Keep this library"

    const val REMOVE_WORKING = "Removing it..."

    fun removed(name: String) =
        "\"$name\" is gone from your server. The files are all still on your drive."

    // --- what is not offered here, and why -----------------------------------------

    /** Where choosing who can see a library is done instead. */
    const val REGRANT_ROW = "Choose who can see it"
    /**
     * Pairs with rootAdded, which says nobody can see the library until people are allowed again.
     */
    const val REGRANT_ELSEWHERE =
        "Allowing people again is done in the Calrolia app on a Windows PC, under " +
            "Household members - help.example/household says more. Until then this library " +
            "is there and nobody but you can see it."

    /** Moving a library's folder is not offered here; this says where the real fix lives. */
    const val REPOINT_ROW = "My folder moved to a different drive"

    const val REPOINT_ANSWER =
        "Do not change the folder here. Your server sees your media at a path of its own, " +
            "and the two halves of that are set in your server's compose file: change the " +
            "part that names the folder on your machine, leave the part that names it " +
            "inside the server exactly as it is, and restart your server. Everything your " +
            "household has watched then carries over. Changing the inside half instead " +
            "makes every film look like a film your server has never seen before."

    // --- the server-settings mirror ------------------------------------------------

    const val SERVER_NAME_ROW = "What this server is called"
    const val SERVER_NAME_HINT = "The name your household sees on every device"
    const val SERVER_NAME_FIELD_LABEL = "What should this server be called?"
    const val SERVER_NAME_ACTION = "Save the name"

    fun serverRenamed(name: String) =
        "Your server is called \"$name\" now, on every device."

    const val DISCOVERY_ROW = "Let devices find this server by themselves"
    /**
     * A change takes effect only on the next server start; discoveryPendingLine and RESTART_NEEDED
     * say so after the switch is used.
     */
    const val DISCOVERY_HINT = "Needs your server restarted before it changes"

    /** What the switch means, on and off. */
    const val DISCOVERY_ON_NOTE =
        "A new television or phone on your home network finds this server on its own, " +
            "so nobody has to type an address."
    const val DISCOVERY_OFF_NOTE =
        "Devices have to be given this server's address by hand. " +
            "Nothing that is already set up is affected."

    const val DISCOVERY_STATE_ON = "On"
    const val DISCOVERY_STATE_OFF = "Off"

    // --- does what is configured actually happen ----------------------------------

    /** The line that says whether devices can find this server right now. */
    const val DISCOVERY_KNOWN_ROW = "Devices find this server by themselves"

    /** What the switch offers to do. */
    const val DISCOVERY_TURN_ON = "Turn it on"
    const val DISCOVERY_TURN_OFF = "Turn it off"

    /** Said when discovery is switched on but the server is not answering on the network. */
    const val DISCOVERY_NOT_LISTENING =
        "This is switched on, but your server is not answering on the network right now. " +
            "Something else on that machine is probably using the same channel. Everything " +
            "already set up keeps working; only finding this server by itself is affected."

    /**
     * Explains what the setting means, not whether it is in effect yet. discoveryPendingLine
     * covers a change that is waiting for a restart.
     */
    fun discoveryNote(on: Boolean) =
        if (on) DISCOVERY_ON_NOTE else DISCOVERY_OFF_NOTE

    /** Said while the next start has not happened yet. */
    fun discoveryPendingLine(on: Boolean) =
        if (on) "You have asked for this to be on. It starts working the next time your server starts."
        else "You have asked for this to be off. It stops the next time your server starts."

    /** The command that restarts the server's container. */
    fun restartLine(containerName: String) = "docker restart $containerName"

    const val RESTART_NEEDED =
        "Calrolia has written this down, and it takes effect the next time your server " +
            "starts. Restart your server when you are ready."

    /**
     * restartLine(DEFAULT_CONTAINER_NAME) gives "docker restart calrolia-server". The name is
     * inserted unquoted, so a name with spaces would split the command.
     */
    const val DEFAULT_CONTAINER_NAME = "calrolia-server"

    // --- how an answering server says no -------------------------------------------

    const val REFUSED_GENERIC =
        "Your server did not make that change. Nothing was altered, so it is safe to try again."

    /** The line for a server's refusal outcome, or null when there is none for it. */
    fun refusalFor(outcome: String?): String? = when (outcome?.trim()?.lowercase()) {
        "would-collide" -> "Another library of the same kind already covers exactly those folders."
        "duplicate-name" -> "Another library is already called that. Pick a different name."
        "root-already-present" -> "This library already covers that folder, so nothing changed."
        "no-such-folder" -> "Your server cannot see that folder. Pick one from the list rather " +
            "than typing a path: the folder is named one way on your machine and another way " +
            "inside your server."
        "no-such-library" -> "That library is not there any more. It may have been changed on " +
            "another device - Calrolia will read the list again."
        "purchased-library" -> PURCHASED_ROW_HINT
        "blank-name" -> "A library needs a name."
        "root-not-absolute" -> "That is not a folder your server can open."
        "invalid" -> "Calrolia could not say that in a way your server understood. Try again."
        "forbidden" -> "Only this server's owner can change this."
        "invalid-window" -> "A quiet window is two different times of day, like 01:00 to 06:00, " +
            "on your server's own clock. Nothing was changed."
        "invalid-retention" -> "Your server keeps between 1 and 365 copies. Keeping none would " +
            "delete the copy it had just made. Nothing was changed."
        else -> null
    }
}
