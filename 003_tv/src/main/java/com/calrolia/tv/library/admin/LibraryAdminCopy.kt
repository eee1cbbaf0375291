/*
 * Holds the user-facing lines for the library and server admin screens. Fixed sentences are
 * constants grouped by section. The functions build a sentence from an AdminLibrary, a
 * FolderOffer, a name, a count or a flag. They only choose and fill in wording: they read their
 * arguments and change no state. refusalFor turns a server outcome code into a sentence, or null
 * when there is nothing to show. The rename and server-name flows reuse its "blank-name" line for
 * their own empty-input check, so a blank name reads the same whether the app or the server
 * rejects it.
 */
package com.calrolia.tv.library.admin

/**
 * Every word of the admin surface, in one place.
 */
object LibraryAdminCopy {

    // ---- the libraries list --------------------------------------------------------

    const val GROUP = "Libraries"
    const val CAPTION = "Add a library, rename one, give one another folder, or remove one."
    const val LOADING = "Reading your libraries..."
    const val UNREACHABLE =
        "Calrolia could not reach your server just now, so it cannot show your libraries. " +
        "Try again in a moment."

    const val RETRY_ROW = "Try again"

    /** Shown when the server is too old to change its libraries from here. */
    const val NEEDS_SERVER_UPDATE =
        "Your server needs its next update before Calrolia can change your libraries from here. " +
        "Everything you watch is unaffected, and the way to do this by hand is in the install guide."

    /** The same message, for server settings. */
    const val SETTINGS_NEEDS_SERVER_UPDATE =
        "Your server needs its next update before Calrolia can change this from here."

    const val NO_LIBRARIES =
        "Your server has no libraries yet. Add one below and Calrolia will start filling it in."

    /**
     * refusalFor returns this same string for the "purchased-library" outcome, so rewording it
     * changes that refusal as well as the row hint.
     */
    const val PURCHASED_ROW_HINT = "Bought titles, not files on your server - nothing to change here"

    const val ADD_ROW = "Add a library"
    const val ADD_HINT = "Pick a folder your server can already see"

    const val ADD_CAPTION =
        "These are the folders on your server that have no library yet. Pick one and Calrolia " +
        "will name it and work out what kind of library it is."
    const val ADD_NOTHING_LEFT =
        "Every folder your server can see already has a library. To add another, put a folder " +
        "on the drive your server reads and it will appear here."

    /** Shown while the library is being added. */
    const val ADD_WORKING = "Adding it..."

    // ---- rename --------------------------------------------------------------------

    const val RENAME_ROW = "Rename"
    const val RENAME_HINT = "Just the name - nothing else changes"
    const val RENAME_FIELD_LABEL = "What should this library be called?"
    const val RENAME_ACTION = "Save the new name"
    const val RENAME_WORKING = "Saving..."
    /**
     * renameLibrary shows this only when the server answers ok with outcome "unchanged", in place
     * of the line built by renamed.
     */
    const val RENAME_UNCHANGED = "That is already its name, so nothing changed."

    // ---- add a folder --------------------------------------------------------------

    const val ADD_ROOT_ROW = "Add a folder to this library"
    const val ADD_ROOT_HINT = "Explains what it costs before anything happens"

    const val ADD_ROOT_EXPLAIN =
        "Giving a library another folder changes its identity, so everyone who was allowed to " +
        "see it has to be allowed again, and every device that had it chosen has to choose it " +
        "again. Nothing anybody watched is lost: films and episodes keep their own identities, " +
        "so watched marks and resume points stay exactly where they are."

    const val ADD_ROOT_PATH_NOTE =
        "Pick a folder from the list. These are the folders your server can see, which is not " +
        "always what the folder is called on the machine it lives on."

    const val ADD_ROOT_ACTION = "Yes, add that folder"
    const val ADD_ROOT_CANCEL = "Leave this library alone"
    const val ADD_ROOT_WORKING = "Adding the folder..."

    // ---- regrant, retype, remove, repoint -----------------------------------------

    const val REGRANT_ROW = "Choose who can see it"
    const val REGRANT_ELSEWHERE =
        "Allowing people again is done on the Calrolia app on your computer, under household " +
        "members. Until then this library is there and nobody but you can see it."

    const val RETYPE_ROW = "Change what kind of library this is"
    const val RETYPE_HINT = "Removes it and adds it again, which costs your watch history here"

    const val RETYPE_EXPLAIN =
        "A library's kind cannot be changed, so Calrolia has to remove this library and add it " +
        "again. The files on your drive are not touched, but what everybody has watched in " +
        "this library, and where they got to, is part of the library rather than the files - " +
        "so it goes. If that matters more than the kind being right, leave it as it is. Calrolia " +
        "will remove it and then offer you the same folder straight away, with the kinds to " +
        "pick from."

    const val RETYPE_PICK_CAPTION = "What kind of library should this folder be?"

    const val RETYPE_ABANDON = "Leave the folder without a library"
    const val RETYPE_ACTION = "Yes, remove it and add it again"
    const val RETYPE_CANCEL = "Leave it as it is"

    const val REMOVE_ROW = "Remove this library"
    const val REMOVE_HINT = "Your files stay where they are"
    const val REMOVE_CANCEL = "Keep this library"
    const val REMOVE_WORKING = "Removing it..."

    const val REPOINT_ROW = "My folder moved to a different drive"

    /** Moving a library to another folder is explained rather than offered as an action. */
    const val REPOINT_ANSWER =
        "Do not change the folder here. Your server sees your media at a path of its own, and " +
        "the two halves of that are set in your server's compose file: change the part that " +
        "names the folder on your machine, leave the part that names it inside the server " +
        "exactly as it is, and restart your server. Everything your household has watched " +
        "then carries over. Changing the inside half instead makes every film look like a " +
        "film your server has never seen before."

    const val SERVER_NAME_ROW = "What this server is called"
    const val SERVER_NAME_HINT = "The name your household sees on every device"
    const val SERVER_NAME_FIELD_LABEL = "What should this server be called?"
    const val SERVER_NAME_ACTION = "Save the name"

    // ---- identity + settings -------------------------------------------------------

    const val DISCOVERY_ROW = "Let devices find this server by themselves"
    const val DISCOVERY_HINT = "Needs your server restarted before it changes"

    /**
     * discoveryNote returns this for true and DISCOVERY_OFF_NOTE for false, so the two notes must
     * stay a matching pair.
     */
    const val DISCOVERY_ON_NOTE =
        "A new television or phone on your home network finds this server on its own, so " +
        "nobody has to type an address."
    const val DISCOVERY_OFF_NOTE =
        "Devices have to be given this server's address by hand. Nothing that is already set " +
        "up is affected."

    const val DISCOVERY_STATE_ON = "On"
    const val DISCOVERY_STATE_OFF = "Off"

    const val DISCOVERY_KNOWN_ROW = "Devices find this server by themselves"
    const val DISCOVERY_TURN_ON = "Turn it on"
    const val DISCOVERY_TURN_OFF = "Turn it off"

    const val DISCOVERY_NOT_LISTENING =
        "This is switched on, but your server is not answering on the network right now. " +
        "Something else on that machine is probably using the same channel. Everything already " +
        "set up keeps working; only finding this server by itself is affected."

    const val RESTART_NEEDED =
        "Calrolia has written this down, and it takes effect the next time your server starts. " +
        "Restart your server when you are ready."

    /** The fallback container name for the restart command. */
    const val DEFAULT_CONTAINER_NAME = "calrolia-server"

    /** Generic line for a change the server did not make. */
    const val REFUSED_GENERIC = "Your server did not make that change. Nothing was altered, " +
        "so it is safe to try again."

    // ---- honest prose --------------------------------------------------------------

    /** A library row's second line: its kind, and its folder or how many folders it has. */
    fun libraryHint(library: AdminLibrary): String = when {
        // Purchased is tested first, so a bought-titles library gets this line whatever its roots
        // list holds, even a non-empty one.
        library.purchased -> "${library.kindLabel} - bought titles, no folders"
        // The empty case must come before the single-folder case, because first() on an empty list
        // throws instead of returning a value.
        library.roots.isEmpty() -> "${library.kindLabel} - no folders yet"
        // One folder shows its path, e.g. kindLabel "Films" with roots ["/media/films"] gives
        // "Films - /media/films". Two or more show only a count, so roots ["/a", "/b"] give "Films
        // - 2 folders".
        library.roots.size == 1 -> "${library.kindLabel} - ${library.roots.first()}"
        else -> "${library.kindLabel} - ${library.roots.size} folders"
    }

    /** Explains that the server cannot see [mount] at all. */
    fun mountMissing(mount: String): String =
        "Your server cannot see \"$mount\" at all, so nothing in it can become a library. The " +
        "folder is named in your server's compose file; check that the drive is plugged in and " +
        "that the line still points at it."

    /** The proposal row's action, naming the library that will be added. */
    fun addAction(offer: FolderOffer): String = "Add \"${offer.proposedName}\""
    /**
     * Uses the same "kind - folder" shape as libraryHint's single-folder line, so a proposed
     * library reads like an existing one; e.g. kindLabel "Shows" and path "/media/tv" give "Shows
     * - /media/tv".
     */
    fun addActionHint(offer: FolderOffer): String = "${offer.kindLabel} - ${offer.path}"

    /** The notice after a library is created. */
    fun added(name: String): String =
        "\"$name\" is a library now. Your server will work through the folder in the background, " +
        "so titles appear over the next few minutes rather than all at once."

    /**
     * renameLibrary passes the name the server answered with, falling back to the trimmed input
     * when the answer carries no library.
     */
    fun renamed(name: String): String = "It is called \"$name\" now."

    /**
     * The count goes in as is, and "thing(s)" stands for both singular and plural, so 1 gives "1
     * thing(s)" and 0 gives "0 thing(s)".
     */
    fun rootAdded(itemsCarried: Int): String =
        "The folder is part of this library now, and $itemsCarried thing(s) came across with it. " +
        "Nobody can see this library until you allow them again, so check who is allowed next."

    /** After a retype's removal: the files are untouched and the folder can be added again. */
    fun retypeRemoved(name: String): String =
        "\"$name\" is gone, and the folder it covered is below. Pick the kind you want and " +
        "Calrolia will add it again. If you leave now, the folder stays on your drive and you " +
        "can add it back from this card whenever you like."

    /**
     * Takes a bare kind label rather than an AdminLibrary and wraps it in quotes, so "Films" gives
     * Add it as "Films".
     */
    fun retypeKindRow(kindLabel: String): String = "Add it as \"$kindLabel\""

    /** Explains what removing [library] takes with it and what it leaves. */
    fun removeExplain(library: AdminLibrary): String =
        "Remove \"${library.name}\" from your server? The shelf goes, and so does what " +
        "everybody has watched in it and where they got to. Your files are not touched - every " +
        "film, episode and song stays exactly where it is on your drive, and you can add the " +
        "folder back as a library at any time."

    /**
     * Names the library by library.name, as removeExplain does, so the question and its confirm
     * button always name the same library.
     */
    fun removeConfirm(library: AdminLibrary): String = "Yes, remove \"${library.name}\""

    /**
     * Takes a plain name rather than an AdminLibrary, unlike removeExplain and removeConfirm.
     */
    fun removed(name: String): String =
        "\"$name\" is gone from your server. The files are all still on your drive."

    /**
     * setServerName passes its own trimmed input here, not a name read back from the server's
     * answer, so this line repeats what was typed.
     */
    fun serverRenamed(name: String): String =
        "Your server is called \"$name\" now, on every device."

    /** What having discovery on or off means. */
    fun discoveryNote(on: Boolean): String = if (on) DISCOVERY_ON_NOTE else DISCOVERY_OFF_NOTE

    /** The discovery row's line while the requested value waits for a server restart. */
    fun discoveryPendingLine(on: Boolean): String = if (on)
        "You have asked for this to be on. It starts working the next time your server starts."
    else
        "You have asked for this to be off. It stops the next time your server starts."

    /** The command that restarts the server's container. */
    fun restartLine(containerName: String): String =
        "docker restart $containerName"

    /** The server's outcome code as prose; a blank or unknown code gives null. */
    fun refusalFor(outcome: String?): String? = when (outcome?.trim()?.lowercase()) {
        "blank-name" -> "A library needs a name."
        "duplicate-name" -> "Another library is already called that. Pick a different name."
        "no-such-library" -> "That library is not there any more. It may have been changed on another device - Calrolia will read the list again."
        "forbidden" -> "Only this server's owner can change this."
        "purchased-library" -> PURCHASED_ROW_HINT
        "no-such-folder" -> "Your server cannot see that folder. Pick one from the list rather than typing a path: the folder is named one way on your machine and another way inside your server."
        "root-not-absolute" -> "That is not a folder your server can open."
        "root-already-present" -> "This library already covers that folder, so nothing changed."
        "would-collide" -> "Another library of the same kind already covers exactly those folders."
        "invalid" -> "Calrolia could not say that in a way your server understood. Try again."
        "invalid-retention" -> "Your server keeps between 1 and 365 copies. Keeping none would delete the copy it had just made. Nothing was changed."
        "invalid-window" -> "A quiet window is two different times of day, like 01:00 to 06:00, on your server's own clock. Nothing was changed."
        // The code is trimmed and lowercased before matching, so " Forbidden " hits "forbidden". A
        // null code lands here, and so does whitespace alone, which trims to "". Every unlisted
        // code goes to the else branch, so callers get null rather than a sentence for anything
        // this list does not name.
        null, "" -> null
        else -> null
    }
}
