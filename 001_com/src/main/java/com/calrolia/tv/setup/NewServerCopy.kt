/*
 * Holds every piece of text the set-up-a-new-server screens show, grouped in the order the steps
 * run: the offer and phone handoff, where the server lives, the film and data folders, the file to
 * paste, finding the server on the network, the owner account, the library confirmation table,
 * creation and finishing, and connecting to an account. Most entries are fixed constants. The
 * functions near the end build sentences from values that only exist at run time, such as a
 * server's name, the chosen host, an HTTP status or the step that failed. The object keeps no
 * state, so its members can be read in any order. passwordRefusal is the only member that judges
 * input rather than phrasing it.
 */
package com.calrolia.tv.setup

/**
 * Every word the cold-boot surface shows, in one file.
 */
object NewServerCopy {
    // Offer and handoff.
    const val OFFER_TITLE = "Set up a new server"
    /**
     * Title and body for the handoff screen, which sends the user to a phone instead of typing
     * folder paths with a remote; HANDOFF_BODY is joined from two literals, so the space before
     * the join is part of the text.
     */
    const val HANDOFF_TITLE = "Set it up from your phone"
    const val HANDOFF_BODY =
        "Setting up a server wants a keyboard. Scan this to open the steps on your phone: install " +
            "Calrolia there and choose Set up a new server."
    /** Above the link printed under the QR code. */
    const val HANDOFF_LINK_LABEL = "Or open this on your phone:"

    /**
     * The reassurance printed with the QR code about what the code does and does not carry.
     */
    const val HANDOFF_PRIVACY =
        "The code opens a page and carries nothing else. No password, no account, and nothing about your home is in it."

    /**
     * The way off the handoff screen for somebody sitting in front of their own television with no
     * phone to hand.
     */
    const val HANDOFF_HERE_INSTEAD = "Set it up on this television"
    /**
     * The hint under HANDOFF_HERE_INSTEAD, warning that the on-television path means typing every
     * folder name with the remote.
     */
    const val HANDOFF_HERE_INSTEAD_HINT =
        "It works, but every folder name has to be typed with the remote."

    // Where the server lives.
    const val HOST_TITLE = "Where will your server live?"
    const val HOST_BODY =
        "It needs to be a machine that stays on, because it is what everybody else in the house watches from."
    /**
     * Each of the three host choices (NAS, this PC, Linux box) is a label followed by the hint
     * shown beneath it.
     */
    const val HOST_NAS = "On my NAS"
    const val HOST_NAS_HINT =
        "A Synology, TerraMaster, or QNAP with an Intel or AMD processor (ARM models cannot run it), " +
            "with its Docker app installed."
    const val HOST_PC = "On this PC"
    const val HOST_PC_HINT =
        "Windows, using Docker Desktop. Calrolia does the setup for you."
    const val HOST_LINUX = "On a Linux box"
    const val HOST_LINUX_HINT =
        "A mini PC, an old laptop, a home server - anything with an Intel or AMD processor and Docker on it."

    /** Shown after "On this PC": setting the server up is done from a Windows install. */
    const val HOST_PC_ELSEWHERE =
        "Setting a server up on a Windows PC is something Calrolia does from the PC itself. " +
            "Open Calrolia there and start this again, and it will do the whole thing for you."

    // Folders.
    const val FOLDERS_TITLE = "Where are your films?"
    const val FOLDERS_BODY =
        "Name the folder your films are in, as your box sees it. Calrolia reads it and never writes " +
            "to it - not to rename a file, not to tidy anything up, not ever."
    /**
     * The example path shown in the folder field depends on the host: this one for a NAS,
     * FOLDERS_HINT_LINUX for a Linux box; the two NAS examples differ only in the capital letter
     * of the volume name.
     */
    const val FOLDERS_HINT_NAS =
        "/volume1/media on a Synology, /Volume1/media on a TerraMaster"
    const val FOLDERS_HINT_LINUX = "/srv/media"
    const val FOLDERS_ADD = "Add another folder"
    const val FOLDERS_REMOVE = "Remove"
    const val FOLDERS_SECOND_BODY =
        "On a second drive? Add it here. Each folder you name stays its own place - Calrolia never " +
            "moves anything between them."

    // Naming.
    const val NAMING_TITLE = "How to name your films"
    const val NAMING_BODY =
        "One folder per film, named Title (Year), with the film inside it named the same way. " +
            "That is all that is needed - everything else arrives on its own."
    const val NAMING_EXAMPLE =
        "Movies/Blade Runner (1982)/Blade Runner (1982).mkv\n" +
            "Television/Breaking Bad (2008)/Season 01/Breaking Bad S01E01.mkv"
    const val NAMING_ALREADY =
        "If your folders already have artwork and information files in them from another app, they " +
            "are read and they win over anything fetched later. Your own edits are never overwritten."

    // Data folder.
    const val DATA_TITLE = "Where should the server keep its own data?"
    const val DATA_BODY =
        "This folder is the server's own: your libraries, your household's accounts, and everybody's " +
            "watch history are kept in it, and it is the one folder here to back up. Keep it outside " +
            "your films folders, and if it is not on your box yet, make it there before you start the server."
    /**
     * These are the data-folder counterparts of FOLDERS_HINT_NAS and FOLDERS_HINT_LINUX, one for
     * each host kind.
     */
    const val DATA_HINT_NAS = "/volume1/docker/calrolia-data on a Synology, /Volume1/docker/calrolia-data on a TerraMaster"
    const val DATA_HINT_LINUX = "/srv/calrolia-data"

    /**
     * Puts the path into the sentence exactly as given, with no trimming or check, so an empty
     * path leaves "in  -" in the text.
     */
    fun pasteDataFolder(path: String) =
        "The server keeps its own data in $path - if that folder is not on your box yet, make it " +
            "before you start the server."

    // Paste into the container manager.
    const val PASTE_TITLE = "Copy this into your box's Docker app"
    /**
     * The NAS wording points at the box's container manager app; PASTE_BODY_LINUX below is the
     * version for a Linux box that uses the compose command line.
     */
    const val PASTE_BODY =
        "Open Docker Manager or Container Manager on your NAS - some boxes call it Container Station " +
            "- make a new project, and paste this in. Then start it."
    const val PASTE_BODY_LINUX =
        "Save this as docker-compose.yml on that machine, then run docker compose up -d in the same folder."
    const val PASTE_REASSURANCE =
        "This holds no passwords. You choose your name and password in Calrolia, on the next screen " +
            "but one, and it goes straight to your own server over your home network."
    const val PASTE_COPY = "Copy"
    const val PASTE_COPIED = "Copied"
    /**
     * Shown in place of the file when it cannot be produced; it sends the user back to the folders
     * screen, and PASTE_FIX_FOLDERS labels that way back.
     */
    const val PASTE_NO_FILE =
        "Calrolia cannot write the file out yet. Go back to the folders you named and check them - " +
            "the screen there says what needs changing."
    const val PASTE_SHARE = "Send it to myself"
    const val PASTE_CONTINUE = "I have started it"
    /** The way back from this screen, named. */
    const val PASTE_FIX_FOLDERS = "Change your folders"
    const val PASTE_READ_ONLY =
        "Your films are mounted read-only, which means the part of this that reads them cannot " +
            "change them even if it wanted to."

    // Finding it on the network.
    const val FINDING_TITLE = "Looking for your new server..."
    const val FINDING_BODY =
        "It usually answers within a few seconds of starting. Calrolia is watching your home network for it."
    const val FINDING_MISS_TITLE = "Calrolia has not found it yet"

    /**
     * Lists the four usual reasons the search fails; FINDING_MISS_ACTION and findingMissAction
     * give the one step that answers all four.
     */
    const val FINDING_MISS_BODY =
        "Four things this usually is. The container may still be starting - the first start unpacks " +
            "the app and can take a minute. Another media server on the same box, Jellyfin for example, " +
            "may be answering the search first. This device may be on a different network from your " +
            "box - a guest network, or a separate band your router keeps apart. Or something on your " +
            "network is quietly dropping the message Calrolia uses to find things."

    /** Naming the address fixes all four, so it is the action and says precisely where to find it. */
    const val FINDING_MISS_ACTION =
        "Any of those is fixed by naming the address yourself: your NAS's address, a colon, and " +
            "8100, the number your new Calrolia server answers on. Your NAS's own web page, the one " +
            "you sign in to in a browser, shows its address. One thing an address cannot fix: a NAS " +
            "with an ARM processor cannot run the server at all, and its Docker app shows an error " +
            "for the container."
    const val FINDING_KNOW_ADDRESS = "I know the address"
    /**
     * The example in the address field has the host, a colon and the port, the same form
     * FINDING_MISS_ACTION describes in words.
     */
    const val FINDING_ADDRESS_HINT = "192.168.1.20:8100"
    const val FINDING_LOOK_AGAIN = "Look again"
    const val FINDING_USE_ADDRESS = "Use this address"
    /**
     * Title, body and button for an address whose server has already been through setup; they
     * steer the user to connect rather than start over.
     */
    const val ALREADY_SET_UP_TITLE = "That server is already set up"
    const val ALREADY_SET_UP_BODY =
        "There is a Calrolia server on that address and somebody has already been through this with " +
            "it. Nothing is wrong with it - connect to it instead of starting a new one."
    const val ALREADY_SET_UP_CONNECT = "Connect to that server instead"

    /** What a completely silent probe says: nothing answered on the address at all. */
    const val PROBE_SILENT =
        "Nothing answered on that address. Check that the container is running and that this device " +
            "is on the same home network, then try again."

    // Naming the operator account.
    const val OWNER_TITLE = "Make it yours"
    const val OWNER_BODY =
        "A name for the server, and the account you will sign in with. This is typed into Calrolia " +
            "and goes straight to your own server - it is never written into the file you just pasted."
    const val OWNER_SERVER_NAME_LABEL = "What to call this server"
    const val OWNER_SERVER_NAME_HINT = "The name everybody in the house will see"
    const val OWNER_ADMIN_LABEL = "Your name"
    const val OWNER_ADMIN_HINT = "The name you will sign in with"
    const val OWNER_PASSWORD_LABEL = "A password"
    const val OWNER_PASSWORD_HINT = "Something you will remember"
    const val OWNER_CONTINUE = "Set it up"

    /**
     * Shown beside the password field; it says there is no reset e-mail, so the chosen password
     * has to be remembered.
     */
    const val OWNER_PASSWORD_NOTE =
        "This is the account that runs the server, so everybody else in the house is added by you " +
            "later - mediahome.example/household says how. Pick something you will remember - there is no " +
            "reset e-mail on a server you own."
    /**
     * passwordRefusal returns this for a zero-length password, and OWNER_PASSWORD_PLACEHOLDER for
     * the example password from the setup notes.
     */
    const val OWNER_PASSWORD_EMPTY =
        "An account that runs the server needs a real password. Without one, anybody who can reach " +
            "this box on your network is you."
    const val OWNER_PASSWORD_PLACEHOLDER =
        "That is the example password out of the setup notes, and it is printed in public. " +
            "Pick one of your own."
    /**
     * The messages for empty name fields; passwordRefusal never returns these, so another check
     * has to choose them.
     */
    const val OWNER_NAME_EMPTY = "Calrolia needs a name for the account that runs the server."
    const val OWNER_SERVER_NAME_EMPTY = "Give the server a name - it is what everybody in the house will see."

    /** The example password from the setup notes; [passwordRefusal] refuses it in any case. */
    const val PLACEHOLDER_PASSWORD = "SET-THIS-BEFORE-FIRST-BOOT"

    // Confirmation table.
    const val CONFIRM_TITLE = "Here is what we found"
    const val CONFIRM_BODY =
        "One library per folder, named and sorted by what is actually inside it. Change anything you " +
            "like - nothing is made that is not on this screen."
    const val CONFIRM_NOTHING =
        "Calrolia did not find anything it recognised in the folder you named. Your server is set up " +
            "and ready; you can add libraries from Settings once the files are where you expect them."
    const val CONFIRM_EDIT_RENAME = "Rename"
    const val CONFIRM_EDIT_TYPE = "Change kind"
    const val CONFIRM_EDIT_EXCLUDE = "Do not make this one"
    const val CONFIRM_EDIT_INCLUDE = "Make this one after all"
    const val CONFIRM_EDIT_DONE = "Done"
    const val CONFIRM_CREATE = "Create these libraries"
    const val CONFIRM_SKIPPED = "Left alone"
    const val CONFIRM_EXCLUDED = "You said not to make these"

    const val CONFIRM_TYPE_PERMANENT =
        "A library's kind is chosen when it is made. Changing it later means starting that library " +
            "over, which loses what everybody has watched in it - so it is worth a look now."

    const val CONFIRM_FREEZE =
        "These folders are your server's address book. Files can come and go inside them, but moving " +
            "a whole folder to a different drive later is something to ask us about rather than " +
            "something to change in a setting."

    // Creating and finishing.
    const val CREATING_TITLE = "Creating your libraries..."
    const val CREATING_BODY = "This takes a moment. Nothing else on your box is touched."
    const val DONE_TITLE = "Done - go watch something"
    const val DONE_ARTWORK =
        "Posters and information arrive on their own, in the background, while nothing is playing. " +
            "The wall filling in with colour is the progress bar."

    /** The version for a server that is not connected to a Calrolia account. */
    const val DONE_ARTWORK_UNCONNECTED =
        "Your own artwork shows now. Posters and details for everything else start once this server " +
            "is connected to your Calrolia account - Settings, then Server settings, then Connect this " +
            "server to your Calrolia account."
    const val DONE_CONTINUE = "Start watching"

    // Connecting the server to a Calrolia account.
    const val CLAIM_TITLE = "Connect it to your Calrolia account"
    const val CLAIM_SKIP = "Not now"

    /** For somebody who skipped it or is coming back to this later. */
    const val CLAIM_LATER =
        "Posters and details for films your folders do not describe arrive only once this server " +
            "is connected to your Calrolia account. To do it later: sign in to your Calrolia account from " +
            "Settings (on a TV, under Pair a device), then open Server settings and choose Connect this " +
            "server to your Calrolia account."
    const val CLAIM_CONTINUE = "Continue"

    // What came back from the network.
    fun foundFresh(serverName: String?): String =
        "A brand-new Calrolia server is waiting" +
            (serverName?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { " at $it" } ?: "") +
            ". Let's set it up."

    /** The one thing an address cannot fix, said for the machine actually in front of somebody. */
    fun findingMissAction(host: ServerHost?): String =
        if (host == ServerHost.LINUX) {
            "Any of those is fixed by naming the address yourself: the machine's address, a colon, " +
                "and 8100, the number your new Calrolia server answers on. Your router's list of " +
                "devices shows the machine's address. One thing an address cannot fix: a machine " +
                "with an ARM processor, a Raspberry Pi for example, cannot run the server at all."
        } else {
            // Every host other than LINUX, null included, gets the NAS wording, which tells the
            // user to look for the address on the NAS's own web page; the Linux wording points at
            // the router's device list instead.
            FINDING_MISS_ACTION
        }

    /** When the answer names itself, the message points at the port after the colon. */
    fun notOurServer(productName: String?): String =
        productName?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let {
            "That address is $it, not your new Calrolia server. Check the number after the colon: on " +
                "a NAS or a Linux box, your Calrolia server answers on 8100. If $it is the one you " +
                "want to use, go back and choose \"Connect to your server\"."
        } ?: "Something answered on that address, but it is not a Calrolia server. Check the address and try again."

    /**
     * Refuses an empty password and the example one from the setup notes; null when the password
     * is acceptable.
     */
    fun passwordRefusal(password: String): String? =
        when {
            // The empty check runs first, on the raw length, and is the only branch that looks at
            // the untrimmed value. Only the placeholder comparison trims and ignores case, so "
            // set-this-before-first-boot " still gets the placeholder message.
            password.length == 0 -> OWNER_PASSWORD_EMPTY
            password.trim().equals(PLACEHOLDER_PASSWORD, ignoreCase = true) -> OWNER_PASSWORD_PLACEHOLDER
            else -> null
        }

    /**
     * Builds the main line of a confirmation-table row, e.g. "Films - Movies".
     */
    fun confirmRowLine(name: String, kind: String): String = "$name - $kind"

    /**
     * Builds the second line of a row, naming the folder and its path in brackets, e.g. "from
     * media (/volume1/media)".
     */
    fun confirmRowFolder(folder: String, path: String): String = "from $folder ($path)"

    /** Said when one drive holds more folders than the confirmation table shows. */
    fun andMore(more: Int): String? = when {
        // Zero or a negative count returns null, so a caller can leave the line out entirely.
        more <= 0 -> null
        // The count of one gets its own wording; any other positive count is put in as a number,
        // so 3 reads "3 more folders are on that drive...".
        more == 1 -> "One more folder is on that drive than Calrolia listed here. You can add it from Settings once setup is done."
        else -> "$more more folders are on that drive than Calrolia listed here. You can add them from Settings once setup is done."
    }

    /** Said when the server sees nothing at a folder from the pasted file. */
    fun missingMount(mount: String): String =
        "Your server cannot see anything at $mount. That usually means one of the folders in the " +
            "file you pasted does not exist on your box, or its name is spelled differently. Go " +
            "back, check the folder, and paste the file again."

    /**
     * The sentence changes with the count: zero says none were made, one is spelled out, and
     * anything else is put in as a number, e.g. 4 gives "4 libraries created."
     */
    fun createdSummary(created: Int): String = when (created) {
        // doneSummary puts this sentence after the server's name, so zero still yields a full
        // closing message.
        0 -> "No libraries were created."
        1 -> "One library created."
        else -> "$created libraries created."
    }

    /** What a refusal on one library means, for the owner rather than for the wire. */
    fun createRefused(row: PlannedLibraryRow, answer: DoorAnswer.Refused): String =
        when (answer.status) {
            // 400 is read as the server failing to read the row's folder, so the message names
            // both the path and the library and sends the user back to the pasted file.
            400 -> "Your server could not read ${row.path}, so \"${row.name}\" was not made. " +
                "That folder is in the file you pasted - check it is spelled exactly the way your " +
                "box spells it, and run setup again."
            // Both 401 and 403 get the same sign-in message; every other status falls through to
            // the server's own reason in answer.why.
            401, 403 -> "Your server did not accept the sign-in for \"${row.name}\". Try setting it up again."
            else -> "\"${row.name}\" was not made: ${answer.why}"
        }

    /**
     * What the setup was doing when the server refused, and what the server said back, if
     * anything.
     */
    fun refused(act: ColdBootAct, status: Int, why: String): String {
        // This when is an expression with no else branch, so it has to cover every ColdBootAct
        // value, and adding a value means adding its phrase here. OPEN_FIRST_USER and
        // CREATE_FIRST_USER share one phrase, so the user sees both as a single account step.
        val did = when (act) {
            ColdBootAct.PROBE -> "reach your new server"
            ColdBootAct.SET_NAME -> "give your server its name"
            ColdBootAct.OPEN_FIRST_USER, ColdBootAct.CREATE_FIRST_USER -> "create your account on it"
            ColdBootAct.COMPLETE -> "finish its setup"
            ColdBootAct.AUTHENTICATE -> "sign you in to it"
            ColdBootAct.TALLY -> "look at your folders"
            ColdBootAct.CREATE_LIBRARY -> "make a library"
        }
        // A blank or whitespace-only reason becomes an empty string. Otherwise it is trimmed and
        // given a leading space, so "  busy " becomes " Your server said: busy" and fits straight
        // after the full stop that follows did.
        val said = why.trim().ifEmpty { null }?.let { " Your server said: $it" }.orEmpty()
        // The phrase for the act fills the gap, so a refused TALLY reads "Calrolia could not look
        // at your folders."
        return "Calrolia could not $did.$said Nothing else was changed. Try setting it up again."
    }

    /**
     * Joins the server's name with createdSummary, so "Den" and 1 give "Den is yours. One library
     * created."
     */
    fun doneSummary(serverName: String, created: Int): String =
        "$serverName is yours. ${createdSummary(created)}"
}
