/*
 * Holds every fixed piece of text for the NAS setup screens as compile-time string constants,
 * grouped by the screen they belong to. It also has four small functions that build or pick text
 * from runtime values. None of it keeps state, so nothing needs to be called in any order.
 * offeredFor only negates ServerAutoDetect.isCalroliaServer. companionTooOld and doneTailnet leave
 * out blank input instead of printing it. libraryKind maps collection type names without regard to
 * case and returns unknown ones unchanged.
 */
package com.calrolia.tv.setup

/**
 * Every word the set-up-your-NAS screens say, kept in one place rather than spread across the
 * screens that show them.
 */
object NasSetupCopy {
    // ---- The offer ---------------------------------------------------------------------

    const val OFFER_TITLE = "My server runs on a NAS"

    /**
     * Long texts are joined from string literals with +, which still counts as a compile-time
     * constant. That is what lets them stay const val while each source line stays short.
     */
    const val OFFER_BODY =
        "If your movies and shows live on a NAS or another always-on box, Calrolia can run there " +
            "too - so watching from away does not depend on this device staying on."

    // ---- Pasting the compose file ------------------------------------------------------

    const val PASTE_TITLE = "Add Calrolia to your NAS"

    const val PASTE_BODY =
        "Open Docker on your NAS, add this to your compose file, and start it. Calrolia will " +
            "find it here on your home network as soon as it is running."

    /**
     * This sentence promises that the pasted compose file carries no passwords. It becomes untrue
     * if a secret is ever added to what the person copies.
     */
    const val PASTE_REASSURANCE =
        "This holds no passwords. Calrolia sends what it needs over your home network once the " +
            "container is up."

    // Which brand of NAS, and the folders Calrolia keeps its own data in.

    const val PASTE_WHICH_NAS = "Which NAS is this? Calrolia needs to know where your NAS keeps its " +
        "storage, and the two big brands spell it differently. Pick yours, or type the folder " +
        "in yourself."

    /**
     * The sentence opens with "Those two folders", so it only reads correctly where it directly
     * follows two folder choices.
     */
    const val PASTE_PATH_HINT = "Those two folders are where Calrolia keeps its settings and your " +
        "Tailscale sign-in. Pick folders with no spaces in the name - your NAS's Docker app " +
        "cannot handle those."

    // The media folder, which Calrolia only reads.

    const val PASTE_WHICH_MEDIA = "Where do your movies and shows live on this NAS? Calrolia reads " +
        "that folder to set your server up, and it never changes anything in it. If your " +
        "server is already set up with its libraries, you can leave this empty."

    /**
     * The folder asked for is the parent of Movies and Television, not one of them.
     * CONFIRM_NOTHING repeats this as the likely cause when no library was found.
     */
    const val PASTE_MEDIA_HINT = "The folder that holds your Movies, Television and other folders - " +
        "not one of them. Calrolia gets to read it and nothing more."

    // ---- Planning -----------------------------------------------------------------------

    const val PLANNING_TITLE = "Looking at your server"

    const val PLANNING_BODY = "Calrolia is reading what is on your server and what is in your media " +
        "folder, so it can show you what it would set up. Nothing is being changed yet."

    // ---- Confirm ------------------------------------------------------------------------

    const val CONFIRM_TITLE = "Here is what Calrolia will set up"

    const val CONFIRM_BODY = "Calrolia will finish your server's own setup, add these libraries, and " +
        "set up video conversion. Nothing happens until you say so."

    /**
     * This text promises that a server with a different media layout will report the mismatch and
     * nothing will be created. Keep it in step with what actually happens on confirm.
     */
    const val CONFIRM_PATHS = "Those folder names are how your server will see them. If your server " +
        "keeps your media somewhere else, it will say so and nothing will be created."

    /** Shown when no folder could be made into a library. */
    const val CONFIRM_NOTHING = "Calrolia did not find any folders it can make libraries from. Check " +
        "that the media folder you gave is the one holding your Movies and Television folders, " +
        "then go back and look again."

    /**
     * These three headings end in a colon because each introduces a list of folders or libraries
     * shown beneath it.
     */
    const val CONFIRM_KEEPING = "Already set up, and left alone:"

    const val CONFIRM_DIFFERS = "Left exactly as it is:"

    const val CONFIRM_SKIPPED = "Not made into libraries:"

    const val CONFIRM_APPROVE = "Set it up"

    /**
     * This text points the person "back one screen" for the media folder. It stays correct only
     * while the media question sits exactly one screen earlier.
     */
    const val READY_NEEDS_MEDIA =
        "This server has not been set up yet, so Calrolia needs to know where your media lives " +
            "before it can set it up. Go back one screen and add that folder."

    // ---- The graphics chip ----------------------------------------------------------------

    const val PASTE_GRAPHICS_ON = "This includes your NAS's graphics chip, so your server can convert " +
        "video on it rather than on the processor - which is what keeps watching from away " +
        "smooth. If your NAS refuses to start the container and mentions a device it cannot " +
        "find, that box has no graphics chip Calrolia can use."

    /**
     * This text and PASTE_GRAPHICS_ON describe the two opposite states. PASTE_GRAPHICS_DROP and
     * PASTE_GRAPHICS_KEEP read as the labels for moving between them.
     */
    const val PASTE_GRAPHICS_OFF = "Calrolia left the graphics chip out, so your server will convert " +
        "video on the processor. That works, and it is slower and warmer."

    const val PASTE_GRAPHICS_DROP = "My NAS has no graphics chip"

    const val PASTE_GRAPHICS_KEEP = "Put the graphics chip back in"

    const val PASTE_CONTINUE = "I have started it"

    // ---- Waiting for the container -------------------------------------------------------

    const val WAITING_TITLE = "Looking for your server"

    /**
     * "Under a minute" sits well inside NAS_WAIT_MS of 180_000 ms. awaitCompanion spends that time
     * probing every NAS_POLL_MS of 2_000 ms, which gives 90 probes in the loop plus one last
     * probe.
     */
    const val WAITING_BODY = "Calrolia is watching for the container to come up. This usually takes " +
        "under a minute the first time."

    /** Shown once the wait for the container runs out. */
    const val WAITING_TIMEOUT = "Calrolia still cannot see the container. Check that it started on your " +
        "NAS, and that this device is on the same home network. You can go back and copy the " +
        "file again."

    // ---- Ready ---------------------------------------------------------------------------

    const val READY_TITLE = "Calrolia is running on your NAS"

    /**
     * This covers a companion that answers while no Jellyfin server is visible on the same box.
     */
    const val READY_NO_SERVER = "Calrolia is running, but it cannot see a Jellyfin server on that box yet. " +
        "If you have only just started them both, give it a moment."

    const val READY_CONTINUE = "Set this up as my server"

    const val NO_ADDRESS = "Calrolia does not have your server's address yet. Go back, enter it or " +
        "pick your server from the list, and come here again."

    /**
     * This spells out every change a claim makes to the server. If the claim starts changing
     * anything more, this sentence needs updating with it.
     */
    const val CLAIM_WARNING = "Calrolia will sign in to your server, create a limited account for " +
        "watching from away, and tell Calrolia's servers where to find yours. It will not move, " +
        "rename, or delete anything you already have."

    /**
     * This warns that an already set up server gains a limited account and keeps everything else.
     * READY_CONTINUE_CONFIGURED is the button wording that fits this case.
     */
    const val CLAIM_EXISTING_SERVER = "That server has already been set up, so somebody is using it. " +
        "Calrolia will add its own limited account to it and decide which libraries that account " +
        "can reach. Everything you already have stays exactly as it is. If this is not the " +
        "server you meant, go back and pick another one."

    const val READY_CONTINUE_CONFIGURED = "Use my existing server"

    const val CLAIMING_TITLE = "Setting up your server"

    const val CLAIMING_BODY = "This takes a few seconds."

    // ---- The Tailscale sign-in -------------------------------------------------------------

    const val TAILSCALE_TITLE = "One sign-in left"

    const val TAILSCALE_BODY = "Your server connects to the internet through your own free Tailscale " +
        "account, so Calrolia never holds a key to it. Scan this code, or open the link, and " +
        "sign in to Tailscale."

    /**
     * This has the same wording as FUNNEL_QR_HINT but is a separate constant, so editing one
     * leaves the other as it is.
     */
    const val TAILSCALE_QR_HINT = "Point your phone's camera at the code."

    const val TAILSCALE_WAITING = "Calrolia is watching for you to finish. You can leave this screen open."

    /** Shown when the link is too long to draw as a code. */
    const val TAILSCALE_NO_QR = "That link is too long for a code, so open it on the device you are " +
        "holding instead."

    /**
     * This has the same wording as FUNNEL_LATER; like the QR hints and the no-QR texts, the pair
     * is kept as two constants.
     */
    const val TAILSCALE_LATER = "Finish this later"

    // ---- Enabling Funnel ------------------------------------------------------------------

    const val FUNNEL_TITLE = "One more click on your Tailscale page"

    const val FUNNEL_BODY = "Your Tailscale account has not allowed a public web address yet, and only " +
        "you can turn that on. Scan this code, or open the link, and approve it there."

    const val FUNNEL_QR_HINT = "Point your phone's camera at the code."

    const val FUNNEL_NO_QR = "That link is too long for a code, so open it on the device you are " +
        "holding instead."

    const val FUNNEL_WAITING = "You only do this once. Calrolia tries again every few minutes, so this " +
        "screen moves on by itself."

    const val FUNNEL_LATER = "Finish this later"

    // ---- Done ----------------------------------------------------------------------------

    const val DONE_TITLE = "Your NAS is your Calrolia server"

    const val DONE_BODY = "Everyone at home can watch now. Calrolia keeps watching-from-away working on " +
        "its own from here, and there is nothing left to do on this screen."

    // ---- A server that is already claimed ----------------------------------------------------

    const val ELSEWHERE_TITLE = "That server is already set up"

    /**
     * The text says the setup key only goes to the device that did the setup. That is why another
     * device is told to connect normally rather than claim the box.
     */
    const val ELSEWHERE_BODY = "Calrolia is already running as the server on that box, and it was set up " +
        "from another device - the setup key only ever goes to the device that did it. Nothing " +
        "is wrong with it: go back and connect to it the way you would any other server at home."

    const val ALREADY_TITLE = "That server belongs to another setup"

    /**
     * This tells the person to delete the config folder to start over, and says that only
     * Calrolia's settings are lost.
     */
    const val ALREADY_BODY = "Calrolia could not set that box up, because it is already somebody's " +
        "server. To set it up again from scratch, delete its config folder on the NAS and start " +
        "the container again - that erases its Calrolia settings and nothing else. Otherwise, go " +
        "back and pair this device with it instead."

    // Buttons - shared across every state.

    const val BACK = "Go back"

    /**
     * COPY and COPIED read as the before and after labels of one copy action.
     */
    const val COPY = "Copy"

    const val COPIED = "Copied"

    /**
     * This button label reads "Look again", not "Retry", to match the plain wording used
     * everywhere else.
     */
    const val RETRY = "Look again"

    /** Whether the NAS setup is offered: not for a server that is already Calrolia's own. */
    fun offeredFor(productName: String?): Boolean = !ServerAutoDetect.isCalroliaServer(productName)

    /**
     * Explains that the companion on the NAS is older than this app. [version] is the companion's
     * own version string; a blank one is left out of the sentence.
     */
    fun companionTooOld(version: String): String {
        // Trimming first makes a blank or all-space version null. For example, "  " becomes null
        // and " 1.1.5 " becomes "1.1.5".
        val named = version.trim().takeIf { it.isNotEmpty() }

        // A null version gives an empty string, so "this app" is followed directly by the full
        // stop. "1.1.5" gives "this app (it says version 1.1.5)." instead.
        val said = named?.let { " (it says version $it)" } ?: ""

        // The fix offered is to copy the setup file again and restart the container. Nothing here
        // checks the companion's version against COMPANION_IMAGE_TAG.
        return "The Calrolia running on your NAS is older than this app$said. Go back one " +
            "screen, copy the setup file again, and restart it on your NAS - then come back here " +
            "and set your server up."
    }

    /** Names the Tailscale account the server joined, or null when none was reported. */
    fun doneTailnet(tailnet: String?): String? =
        tailnet?.takeIf { it.isNotBlank() }?.let { "Your server joined the Tailscale account $it." }

    /** A readable name for a library collection type; an unknown type comes back as itself. */
    fun libraryKind(type: String): String = when (type.lowercase()) {
        "movies" -> "Movies"
        "tvshows" -> "Shows"
        "music" -> "Music"
        "musicvideos" -> "Music videos"
        "photos" -> "Photos"
        "homevideos" -> "Home videos"
        "boxsets" -> "Collections"
        "books" -> "Books"
        else -> type
    }
}
