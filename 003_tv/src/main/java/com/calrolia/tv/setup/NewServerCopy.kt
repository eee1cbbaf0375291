/*
 * Holds every piece of wording the new-server setup shows, as compile-time string constants
 * grouped by screen, from the offer through handoff, host choice, folders, naming, paste, finding,
 * owner, confirm, creating, done and claim. Functions at the end build wording from runtime
 * values. Optional names are trimmed and treated as absent when blank. Server refusals are mapped
 * to wording by HTTP status or by setup step. The object keeps no state, so every function returns
 * the same text for the same arguments and can be called from anywhere in the flow in any order.
 */
package com.calrolia.tv.setup

/**
 * Everything the new-server flow says, in one plain-English place.
 *
 * Failures name what went wrong and the next action a person can take.
 */
object NewServerCopy {

    const val OFFER_TITLE = "Start a new server"
    /**
     * Multi-line constants are joined with "+", so each piece ends in a space before its closing
     * quote; dropping that space runs two words together on screen.
     */
    const val OFFER_BODY =
        "No server yet? Calrolia can set one up on a box you already own - a NAS, this " +
        "PC, or any computer that stays on - and your films stay exactly where they are."

    // --- Handoff --------------------------------------------------------------

    const val HANDOFF_TITLE = "Carry on on your phone"
    /**
     * This, HANDOFF_LINK_LABEL and HANDOFF_PRIVACY frame a code and link shown on the television,
     * and the privacy line makes a promise about what that code carries.
     */
    const val HANDOFF_BODY =
        "Setting up a server wants a keyboard. Scan this and we will carry on on your phone."
    const val HANDOFF_LINK_LABEL = "Or open this on your phone:"
    const val HANDOFF_PRIVACY =
        "The code opens a page and carries nothing else. No password, no account, and " +
        "nothing about your home is in it."
    /**
     * HANDOFF_HERE_INSTEAD_HINT below states the cost of this choice: folder names typed with the
     * remote.
     */
    const val HANDOFF_HERE_INSTEAD = "Set it up on this television"
    const val HANDOFF_HERE_INSTEAD_HINT =
        "It works, but every folder name has to be typed with the remote."

    // --- Host menu ------------------------------------------------------------

    const val HOST_TITLE = "Where will your server live?"
    const val HOST_BODY =
        "It needs to be a machine that stays on, because it is what everybody else " +
        "in the house watches from."

    /**
     * Each of the three host choices is paired with a hint constant directly below it.
     */
    const val HOST_NAS = "On my NAS"
    const val HOST_NAS_HINT = "A Synology, a TerraMaster, a QNAP, or anything else that runs Docker."
    const val HOST_PC = "On this PC"
    const val HOST_PC_HINT = "Windows, using Docker Desktop. Calrolia does the setup for you."
    const val HOST_LINUX = "On a Linux box"
    const val HOST_LINUX_HINT = "A mini PC, an old laptop, a home server - anything with Docker on it."

    /**
     * Explains that Windows setup is done from the PC itself rather than from this screen.
     */
    const val HOST_PC_ELSEWHERE =
        "Setting a server up on a Windows PC is something Calrolia does from the PC " +
        "itself. Open Calrolia there and start this again, and it will do the whole " +
        "thing for you."

    // --- Folders --------------------------------------------------------------

    const val FOLDERS_TITLE = "Where are your films?"
    const val FOLDERS_BODY =
        "Name the folder your films are in, as your box sees it. Calrolia reads it " +
        "and never writes to it - not to rename a file, not to tidy anything up, " +
        "not ever."

    /**
     * Example paths differ by host, and only NAS and Linux have one.
     */
    const val FOLDERS_HINT_NAS = "/volume1/media"
    const val FOLDERS_HINT_LINUX = "/srv/media"
    const val FOLDERS_ADD = "Add another folder"
    const val FOLDERS_REMOVE = "Remove"
    /**
     * Supports naming more than one folder, as FOLDERS_ADD and FOLDERS_REMOVE do.
     */
    const val FOLDERS_SECOND_BODY =
        "On a second drive? Add it here. Each folder you name stays its own place - " +
        "Calrolia never moves anything between them."

    // --- Naming ---------------------------------------------------------------

    const val NAMING_TITLE = "How to name your films"
    const val NAMING_BODY =
        "One folder per film, named Title (Year), with the film inside it named the " +
        "same way. That is all that is needed - everything else arrives on its own."
    /**
     * The embedded "\n" makes this one constant render as two example lines, a film path and an
     * episode path.
     */
    const val NAMING_EXAMPLE =
        "Movies/Blade Runner (1982)/Blade Runner (1982).mkv\n" +
        "Television/Breaking Bad (2008)/Season 01/Breaking Bad S01E01.mkv"
    const val NAMING_ALREADY =
        "If your folders already have artwork and information files in them from " +
        "another app, they are read and they win over anything fetched later. Your " +
        "own edits are never overwritten."

    // --- Paste ----------------------------------------------------------------

    const val PASTE_TITLE = "Copy this into your box's Docker app"
    /**
     * NAS wording; PASTE_BODY_LINUX below gives the command-line route for a Linux box instead.
     */
    const val PASTE_BODY =
        "Open Docker Manager or Container Manager on your NAS - some boxes call it " +
        "Container Station - make a new project, and paste this in. Then start it."
    const val PASTE_BODY_LINUX =
        "Save this as docker-compose.yml on that machine, then run docker compose " +
        "up -d in the same folder."
    /**
     * This promise matches OWNER_BODY: the account is typed into Calrolia later and is not part of
     * the pasted file.
     */
    const val PASTE_REASSURANCE =
        "This holds no passwords. You choose your name and password in Calrolia, on " +
        "the next screen but one, and it goes straight to your own server over your " +
        "home network."

    /**
     * PASTE_COPY and PASTE_COPIED are a pair of button states, before and after copying.
     */
    const val PASTE_COPY = "Copy"
    const val PASTE_COPIED = "Copied"
    /**
     * Sends the person back to the folders screen rather than explaining the problem here.
     */
    const val PASTE_NO_FILE =
        "Calrolia cannot write the file out yet. Go back to the folders you named and " +
        "check them - the screen there says what needs changing."

    const val PASTE_SHARE = "Send it to myself"

    /**
     * PASTE_CONTINUE moves the flow forward, and PASTE_FIX_FOLDERS offers the way back.
     */
    const val PASTE_CONTINUE = "I have started it"
    const val PASTE_FIX_FOLDERS = "Change your folders"
    const val PASTE_READ_ONLY =
        "Your films are mounted read-only, which means the part of this that reads " +
        "them cannot change them even if it wanted to."

    // --- Finding it -----------------------------------------------------------

    const val FINDING_TITLE = "Looking for your new server..."
    const val FINDING_BODY =
        "It usually answers within a few seconds of starting. Calrolia is watching " +
        "your home network for it."

    const val FINDING_MISS_TITLE = "Calrolia has not found it yet"
    /**
     * Gives three causes: the container still starting, the device on a different network, and
     * discovery traffic being dropped.
     */
    const val FINDING_MISS_BODY =
        "Three things this usually is. The container may still be starting - the " +
        "first start unpacks the app and can take a minute. This device may be on " +
        "a different network from your box - a guest network, or a separate band " +
        "your router keeps apart. Or something on your network is quietly dropping " +
        "the message Calrolia uses to find things."

    /**
     * Every cause above leads to the same remedy, typing the address, which FINDING_KNOW_ADDRESS
     * and FINDING_USE_ADDRESS offer.
     */
    const val FINDING_MISS_ACTION =
        "Any of those is fixed by naming the address yourself. Your box's address, " +
        "then a colon, then the number. Your NAS's own screen shows the address."

    const val FINDING_KNOW_ADDRESS = "I know the address"
    /**
     * Shows the address, colon, number form that FINDING_MISS_ACTION describes.
     */
    const val FINDING_ADDRESS_HINT = "192.168.1.20:8096"
    const val FINDING_LOOK_AGAIN = "Look again"
    const val FINDING_USE_ADDRESS = "Use this address"

    /** An address that already answers as a server that has been set up. */
    const val ALREADY_SET_UP_TITLE = "That server is already set up"
    /**
     * Used when an address answers as a server whose setup is already done; the person is steered
     * to connect to it instead of starting a new one.
     */
    const val ALREADY_SET_UP_BODY =
        "There is a Calrolia server on that address and somebody has already been " +
        "through this with it. Nothing is wrong with it - connect to it instead of " +
        "starting a new one."
    const val ALREADY_SET_UP_CONNECT = "Connect to that server instead"

    /**
     * Wording for a typed address where nothing answered, as opposed to notOurServer, where
     * something answered but was not a Calrolia server.
     */
    const val PROBE_SILENT =
        "Nothing answered on that address. Check that the container is running and " +
        "that this device is on the same home network, then try again."

    // --- Owner ----------------------------------------------------------------

    const val OWNER_TITLE = "Make it yours"
    /**
     * Repeats PASTE_REASSURANCE from the other side: the account never goes into the pasted file.
     */
    const val OWNER_BODY =
        "A name for the server, and the account you will sign in with. This is " +
        "typed into Calrolia and goes straight to your own server - it is never " +
        "written into the file you just pasted."

    /**
     * Each field on the owner screen has a label constant and a hint constant.
     */
    const val OWNER_SERVER_NAME_LABEL = "What to call this server"
    const val OWNER_SERVER_NAME_HINT = "The name everybody in the house will see"
    const val OWNER_ADMIN_LABEL = "Your name"
    const val OWNER_ADMIN_HINT = "The name you will sign in with"
    const val OWNER_PASSWORD_LABEL = "A password"
    const val OWNER_PASSWORD_HINT = "Something you will remember"
    const val OWNER_CONTINUE = "Set it up"

    const val OWNER_PASSWORD_NOTE =
        "This is the account that runs the server, so everybody else in the house " +
        "is added by you later. Pick something you will remember - there is no " +
        "reset e-mail on a server you own."

    /**
     * Returned by passwordRefusal when the password is exactly empty.
     */
    const val OWNER_PASSWORD_EMPTY =
        "An account that runs the server needs a real password. Without one, anybody " +
        "who can reach this box on your network is you."
    /**
     * Returned by passwordRefusal when the password matches PLACEHOLDER_PASSWORD.
     */
    const val OWNER_PASSWORD_PLACEHOLDER =
        "That is the example password out of the setup notes, and it is printed in " +
        "public. Pick one of your own."

    /**
     * OWNER_NAME_EMPTY and OWNER_SERVER_NAME_EMPTY are the messages for the two blank-field cases.
     */
    const val OWNER_NAME_EMPTY = "Calrolia needs a name for the account that runs the server."
    const val OWNER_SERVER_NAME_EMPTY = "Give the server a name - it is what everybody in the house will see."

    /** The example password from the setup notes; refused as an owner password. */
    const val PLACEHOLDER_PASSWORD =
        "SET-THIS-BEFORE-FIRST-BOOT"

    // --- Confirm and create ---------------------------------------------------

    const val CONFIRM_TITLE = "Here is what we found"
    const val CONFIRM_BODY =
        "One library per folder, named and sorted by what is actually inside it. " +
        "Change anything you like - nothing is made that is not on this screen."
    /**
     * Shown when nothing recognised was found; it still tells the person the server itself is
     * ready.
     */
    const val CONFIRM_NOTHING =
        "Calrolia did not find anything it recognised in the folder you named. Your " +
        "server is set up and ready; you can add libraries from Settings once the " +
        "files are where you expect them."

    /**
     * Edit actions on a confirm row; EXCLUDE and INCLUDE toggle the same row.
     */
    const val CONFIRM_EDIT_RENAME = "Rename"
    const val CONFIRM_EDIT_TYPE = "Change kind"
    const val CONFIRM_EDIT_EXCLUDE = "Do not make this one"
    const val CONFIRM_EDIT_INCLUDE = "Make this one after all"
    const val CONFIRM_EDIT_DONE = "Done"
    const val CONFIRM_CREATE = "Create these libraries"
    /**
     * CONFIRM_SKIPPED and CONFIRM_EXCLUDED label two different groups: rows left alone and rows
     * the person turned off.
     */
    const val CONFIRM_SKIPPED = "Left alone"
    const val CONFIRM_EXCLUDED = "You said not to make these"

    /**
     * Warns that a library's kind cannot be changed in place later, so it should be checked on
     * this screen.
     */
    const val CONFIRM_TYPE_PERMANENT =
        "A library's kind is chosen when it is made. Changing it later means " +
        "starting that library over, which loses what everybody has watched in it " +
        "- so it is worth a look now."

    const val CONFIRM_FREEZE =
        "These folders are your server's address book. Files can come and go inside " +
        "them, but moving a whole folder to a different drive later is something to " +
        "ask us about rather than something to change in a setting."

    // --- Creating and done ----------------------------------------------------

    const val CREATING_TITLE = "Creating your libraries..."
    /**
     * CREATING_TITLE and CREATING_BODY cover the wait while libraries are made.
     */
    const val CREATING_BODY = "This takes a moment. Nothing else on your box is touched."

    const val DONE_TITLE = "Done - go watch something"
    /**
     * Explains that artwork arrives in the background after setup is done.
     */
    const val DONE_ARTWORK =
        "Posters and information arrive on their own, in the background, while " +
        "nothing is playing. The wall filling in with colour is the progress bar."
    const val DONE_CONTINUE = "Start watching"

    // --- Claim ----------------------------------------------------------------

    const val CLAIM_TITLE = "Connect it to your Calrolia account"
    const val CLAIM_SKIP = "Not now"
    /**
     * Paired with CLAIM_SKIP; tells the person that skipping blocks nothing.
     */
    const val CLAIM_LATER =
        "You can connect this server to your Calrolia account whenever you like, " +
        "from Settings on this device. Nothing waits on it."
    const val CLAIM_CONTINUE = "Continue"

    // --- Parametric wording ---------------------------------------------------

    /** "A brand-new Calrolia server is waiting", naming the box when it has a name. */
    fun foundFresh(serverName: String?): String {
        // A null, empty or whitespace-only name falls back to the unnamed wording. So "  " reads
        // "A brand-new Calrolia server is waiting. Let's set it up.", and " Den " reads "...waiting
        // at Den."
        val name = serverName?.trim()?.takeIf { it.isNotEmpty() }
        return if (name == null) {
            "A brand-new Calrolia server is waiting. Let's set it up."
        } else {
            "A brand-new Calrolia server is waiting at $name. Let's set it up."
        }
    }

    /**
     * Something is on that address, but it is not a Calrolia server. Names what
     * actually answered when it said.
     */
    fun notOurServer(productName: String?): String {
        // Same trimming rule as foundFresh, so a null, empty or whitespace-only product name gets
        // the generic wording.
        val what = productName?.trim()?.takeIf { it.isNotEmpty() }
        // For example, a productName of " X " reads "That address is X, not a Calrolia server." A
        // productName of " " reads "Something answered on that address, but it is not a Calrolia
        // server."
        return if (what == null) {
            "Something answered on that address, but it is not a Calrolia server. " +
                "Check the address and try again."
        } else {
            "That address is $what, not a Calrolia server. Go back and choose " +
                "\"Connect to your server\" if that is the one you want to use."
        }
    }

    /**
     * Why an owner password is refused, or null when it is accepted. Only the
     * placeholder check ignores surrounding whitespace and case.
     */
    fun passwordRefusal(password: String): String? {
        // Checks run in order, and the first match wins; null means the password is accepted.
        return when {
            // This is an exact emptiness test with no trim.
            password.isEmpty() -> OWNER_PASSWORD_EMPTY
            // Case and outer spaces are ignored, so " set-this-before-first-boot " still matches
            // and is refused.
            password.trim().equals(PLACEHOLDER_PASSWORD, ignoreCase = true) -> OWNER_PASSWORD_PLACEHOLDER
            else -> null
        }
    }

    /** One row on the confirm screen - the library's name and what it holds. */
    fun confirmRowLine(name: String, kind: String): String = "$name - $kind"

    /**
     * For example, folder "Movies" and path "/srv/media/Movies" give "from Movies
     * (/srv/media/Movies)".
     */
    fun confirmRowFolder(folder: String, path: String): String = "from $folder ($path)"

    /**
     * The drive held more folders than were listed. Null means there was nothing
     * more to say.
     */
    fun andMore(more: Int): String? = when {
        // Zero or a negative count gives null, so nothing is shown. 1 gives the singular sentence,
        // and 3 reads "3 more folders are on that drive".
        more <= 0 -> null
        more == 1 ->
            "One more folder is on that drive than Calrolia listed here. You can add " +
                "it from Settings once setup is done."
        else ->
            "$more more folders are on that drive than Calrolia listed here. You can " +
                "add them from Settings once setup is done."
    }

    /** The server found nothing at a mount; names the mount so it can be checked. */
    fun missingMount(mount: String): String =
        "Your server cannot see anything at $mount. That usually means one of the " +
            "folders in the file you pasted does not exist on your box, or its name " +
            "is spelled differently. Go back, check the folder, and paste the file " +
            "again."

    /** How many libraries were created, in words. */
    fun createdSummary(created: Int): String = when (created) {
        // 0 and 1 get their own wording; 2 reads "2 libraries created.".
        0 -> "No libraries were created."
        1 -> "One library created."
        else -> "$created libraries created."
    }

    /** One library that the server refused, named along with what to look at next. */
    fun createRefused(row: PlannedLibraryRow, answer: DoorAnswer.Refused): String =
        when (answer.status) {
            // A 400 is worded as an unreadable folder, naming both row.path and row.name from the
            // planned row.
            400 ->
                "Your server could not read ${row.path}, so \"${row.name}\" was not " +
                    "made. That folder is in the file you pasted - check it is " +
                    "spelled exactly the way your box spells it, and run setup again."
            // 401 and 403 share one message about the sign-in not being accepted.
            401, 403 ->
                "Your server did not accept the sign-in for \"${row.name}\". Try " +
                    "setting it up again."
            else -> "\"${row.name}\" was not made: ${answer.why}"
        }

    /**
     * A setup step went no further. The step is worded by what a person gets, and
     * the server's reason is appended when it gave one.
     */
    fun refused(act: ColdBootAct, status: Int, why: String): String {
        // This is a `when` used as an expression with no else, so it must cover every ColdBootAct
        // value; a new value will not compile until it gets a phrase here.
        val what = when (act) {
            ColdBootAct.PROBE -> "reach your new server"
            ColdBootAct.SET_NAME -> "give your server its name"
            // The two first-user steps are worded as one action.
            ColdBootAct.OPEN_FIRST_USER, ColdBootAct.CREATE_FIRST_USER ->
                "create your account on it"
            ColdBootAct.COMPLETE -> "finish its setup"
            ColdBootAct.AUTHENTICATE -> "sign you in to it"
            ColdBootAct.TALLY -> "look at your folders"
            ColdBootAct.CREATE_LIBRARY -> "make a library"
        }
        // A blank or whitespace-only reason adds no tail. For example, why = " " gives "Calrolia
        // could not make a library. Nothing else was changed. Try setting it up again."
        val said = why.trim().takeIf { it.isNotEmpty() }
        // For example, act TALLY and why "Busy." give "Calrolia could not look at your folders.
        // Your server said: Busy. Nothing else was changed. Try setting it up again."
        val tail = if (said != null) " Your server said: $said" else ""
        return "Calrolia could not $what.$tail Nothing else was changed. Try setting " +
            "it up again."
    }

    /** The setup finished: the server's name and how many libraries were created. */
    fun doneSummary(serverName: String, created: Int): String =
        "$serverName is yours. ${createdSummary(created)}"
}
