package com.calrolia.tv.setup

/**
 * The words the Set up on a NAS flow says, in one place.
 */
object NasSetupCopy {

    // ------- Offering it -----------------------------------------------

    const val OFFER_TITLE = "My server runs on a NAS"

    const val OFFER_BODY =
        "If your movies and shows live on a NAS or another always-on box, Calrolia can " +
        "run there too - so watching from away does not depend on this device staying on."

    // ------- Getting Calrolia running on the NAS ------------------------

    const val PASTE_TITLE = "Add Calrolia to your NAS"

    /**
     * Calrolia finds the container by itself because companionUrlFor reuses the host of the
     * Jellyfin address on the companion's port. This text therefore assumes both run on the same
     * box.
     */
    const val PASTE_BODY =
        "Open Docker on your NAS, add this to your compose file, and start it. " +
        "Calrolia will find it here on your home network as soon as it is running."

    /**
     * This sentence promises that the pasted file holds no passwords. If anything secret is ever
     * put in that file, this sentence must change with it.
     */
    const val PASTE_REASSURANCE =
        "This holds no passwords. Calrolia sends what it needs over your home network once the container is up."

    /**
     * This explains why a brand is asked for at all: the storage folder is spelled differently
     * between them. It names no brand, so it stays right whatever choices are offered.
     */
    const val PASTE_WHICH_NAS =
        "Which NAS is this? Calrolia needs to know where your NAS keeps its storage, " +
        "and the two big brands spell it differently. Pick yours, or type the folder in yourself."

    /**
     * No spaces in folder names is a rule the user has to keep. The text gives it as a limit of
     * the NAS's Docker app.
     */
    const val PASTE_PATH_HINT =
        "Those two folders are where Calrolia keeps its settings and your Tailscale " +
        "sign-in. Pick folders with no spaces in the name - your NAS's Docker app " +
        "cannot handle those."

    /**
     * The media folder may be left empty here. READY_NEEDS_MEDIA is what the user hears later if
     * the server turns out not to be set up.
     */
    const val PASTE_WHICH_MEDIA =
        "Where do your movies and shows live on this NAS? Calrolia reads that folder " +
        "to set your server up, and it never changes anything in it. " +
        "If your server is already set up with its libraries, you can leave this empty."

    /**
     * This asks for the parent folder, not Movies or Television themselves. CONFIRM_NOTHING sends
     * the user back over exactly that mistake.
     */
    const val PASTE_MEDIA_HINT =
        "The folder that holds your Movies, Television and other folders - not one " +
        "of them. Calrolia gets to read it and nothing more."

    /**
     * What the Planning screen says while Calrolia reads the server and the folders.
     */
    const val PLANNING_TITLE = "Looking at your server"

    const val PLANNING_BODY =
        "Calrolia is reading what is on your server and what is in your media folder, " +
        "so it can show you what it would set up. Nothing is being changed yet."

    /**
     * The Confirm screen's own words.
     */
    const val CONFIRM_TITLE = "Here is what Calrolia will set up"

    /**
     * This promises that nothing happens before approval. CONFIRM_APPROVE is the button that gives
     * it, so keep the two worded to match.
     */
    const val CONFIRM_BODY =
        "Calrolia will finish your server's own setup, add these libraries, and set up " +
        "video conversion. Nothing happens until you say so."

    const val CONFIRM_PATHS =
        "Those folder names are how your server will see them. If your server keeps " +
        "your media somewhere else, it will say so and nothing will be created."

    const val CONFIRM_NOTHING =
        "Calrolia did not find any folders it can make libraries from. Check that the " +
        "media folder you gave is the one holding your Movies and Television folders, " +
        "then go back and look again."

    /**
     * These three headings end with a colon, so each is meant to be followed by its list.
     */
    const val CONFIRM_KEEPING = "Already set up, and left alone:"
    const val CONFIRM_DIFFERS = "Left exactly as it is:"
    const val CONFIRM_SKIPPED = "Not made into libraries:"

    const val CONFIRM_APPROVE = "Set it up"

    /**
     * This sends the user "back one screen", to where the media folder is asked for. If the
     * screens are reordered, that phrase must change.
     */
    const val READY_NEEDS_MEDIA =
        "This server has not been set up yet, so Calrolia needs to know where your " +
        "media lives before it can set it up. Go back one screen and add that folder."

    /**
     * A start failure naming a missing device is the sign that the user should choose
     * PASTE_GRAPHICS_DROP.
     */
    const val PASTE_GRAPHICS_ON =
        "This includes your NAS's graphics chip, so your server can convert video on " +
        "it rather than on the processor - which is what keeps watching from away " +
        "smooth. If your NAS refuses to start the container and mentions a device " +
        "it cannot find, that box has no graphics chip Calrolia can use."

    const val PASTE_GRAPHICS_OFF =
        "Calrolia left the graphics chip out, so your server will convert video on " +
        "the processor. That works, and it is slower and warmer."

    const val PASTE_GRAPHICS_DROP = "My NAS has no graphics chip"
    const val PASTE_GRAPHICS_KEEP = "Put the graphics chip back in"

    const val PASTE_CONTINUE = "I have started it"

    // ------- Waiting for it to come up ---------------------------------

    const val WAITING_TITLE = "Looking for your server"

    /**
     * "Under a minute" sits well inside NAS_WAIT_MS, which is 180 seconds. Only after that is
     * WAITING_TIMEOUT said.
     */
    const val WAITING_BODY =
        "Calrolia is watching for the container to come up. This usually takes under a " +
        "minute the first time."

    /** Said when the wait runs out. */
    const val WAITING_TIMEOUT =
        "Calrolia still cannot see the container. Check that it started on your NAS, " +
        "and that this device is on the same home network. You can go back and copy " +
        "the file again."

    // ------- Ready to claim --------------------------------------------

    const val READY_TITLE = "Calrolia is running on your NAS"

    /**
     * Calrolia and Jellyfin may be started together, so the server can simply lag behind. That is
     * why patience is asked for first.
     */
    const val READY_NO_SERVER =
        "Calrolia is running, but it cannot see a Jellyfin server on that box yet. " +
        "If you have only just started them both, give it a moment."

    const val READY_CONTINUE = "Set this up as my server"

    /** Shown when there is no server address yet. */
    const val NO_ADDRESS =
        "Calrolia does not have your server's address yet. Go back, enter it or pick " +
        "your server from the list, and come here again."

    /**
     * What claiming does, in the language of a person with a film collection
     * rather than of a system administrator.
     */
    const val CLAIM_WARNING =
        "Calrolia will sign in to your server, create a limited account for watching " +
        "from away, and tell Calrolia's servers where to find yours. It will not move, " +
        "rename, or delete anything you already have."

    /**
     * Added when the server has already been set up by somebody.
     */
    const val CLAIM_EXISTING_SERVER =
        "That server has already been set up, so somebody is using it. Calrolia will " +
        "add its own limited account to it and decide which libraries that account " +
        "can reach. Everything you already have stays exactly as it is. " +
        "If this is not the server you meant, go back and pick another one."

    /** The button label for the case above. */
    const val READY_CONTINUE_CONFIGURED = "Use my existing server"

    // ------- Claiming --------------------------------------------------

    const val CLAIMING_TITLE = "Setting up your server"

    const val CLAIMING_BODY = "This takes a few seconds."

    // ------- Tailscale sign-in -----------------------------------------

    const val TAILSCALE_TITLE = "One sign-in left"

    /**
     * The login step is reached only when this device holds a claim token and the status reports
     * needsTailscaleLogin.
     */
    const val TAILSCALE_BODY =
        "Your server connects to the internet through your own free Tailscale " +
        "account, so Calrolia never holds a key to it. Scan this code, or open the " +
        "link, and sign in to Tailscale."

    const val TAILSCALE_QR_HINT = "Point your phone's camera at the code."

    const val TAILSCALE_WAITING =
        "Calrolia is watching for you to finish. You can leave this screen open."

    /** Said when the link is too long to draw as a code. */
    const val TAILSCALE_NO_QR =
        "That link is too long for a code, so open it on the device you are holding " +
        "instead."

    const val TAILSCALE_LATER = "Finish this later"

    // ------- Turning on Funnel -----------------------------------------

    const val FUNNEL_TITLE = "One more click on your Tailscale page"

    const val FUNNEL_BODY =
        "Your Tailscale account has not allowed a private web address yet, and only " +
        "you can turn that on. Scan this code, or open the link, and approve it there."

    const val FUNNEL_QR_HINT = "Point your phone's camera at the code."

    /**
     * This is the same text as TAILSCALE_NO_QR, but it is a separate constant, so changing one
     * leaves the other.
     */
    const val FUNNEL_NO_QR =
        "That link is too long for a code, so open it on the device you are holding " +
        "instead."

    /**
     * The screen moves on by itself once the status stops reporting needsFunnelEnable.
     */
    const val FUNNEL_WAITING =
        "You only do this once. Calrolia tries again every few minutes, so this " +
        "screen moves on by itself."

    const val FUNNEL_LATER = "Finish this later"

    // ------- Done ------------------------------------------------------

    const val DONE_TITLE = "Your NAS is your Calrolia server"

    const val DONE_BODY =
        "Everyone at home can watch now. Calrolia keeps watching-from-away working on " +
        "its own from here, and there is nothing left to do on this screen."

    /** Names the Tailscale account the server joined, or null when there is none to name. */
    fun doneTailnet(tailnet: String?): String? =
        tailnet?.takeIf { it.isNotBlank() }?.let { "Your server joined the Tailscale account $it." }

    /** Said when the server on that box was set up from another device. */
    const val ELSEWHERE_TITLE = "That server is already set up"

    /**
     * This step is chosen when status.claimed is set. ALREADY_BODY covers a server that is not
     * claimable or that refused the claim.
     */
    const val ELSEWHERE_BODY =
        "Calrolia is already running as the server on that box, and it was set up from " +
        "another device - the setup key only ever goes to the device that did it. " +
        "Nothing is wrong with it: go back and connect to it the way you would any " +
        "other server at home."

    // ------- Already claimed -------------------------------------------

    const val ALREADY_TITLE = "That server belongs to another setup"

    const val ALREADY_BODY =
        "Calrolia could not set that box up, because it is already somebody's server. " +
        "To set it up again from scratch, delete its config folder on the NAS and " +
        "start the container again - that erases its Calrolia settings and nothing " +
        "else. Otherwise, go back and pair this device with it instead."

    // ------- Shared buttons --------------------------------------------

    const val BACK = "Go back"
    const val COPY = "Copy"
    const val COPIED = "Copied"
    const val RETRY = "Look again"

    /**
     * Said when the copy reached by the address the user entered is an older one
     * than this app.
     *
     * [version] is named in the text only when it is not empty.
     */
    fun companionTooOld(version: String): String {
        // A version of only spaces counts as none. For example, " 1.0.2 " gives "...older than
        // this app (it says version 1.0.2).", while a blank version gives no bracket.
        val said = version.trim().takeIf(String::isNotEmpty)
        val which = said?.let { " (it says version $it)" }.orEmpty()
        // which is either empty or starts with a space, so the sentence reads right both ways.
        return "The Calrolia running on your NAS is older than this app$which. " +
            "Go back one screen, copy the setup file again, and restart it on your " +
            "NAS - then come back here and set your server up."
    }

    /**
     * The plain words for a library's type.
     *
     * Anything it does not recognise is left as it is.
     */
    fun libraryKind(type: String): String = when (type.lowercase()) {
        "movies" -> "Movies"
        "tvshows" -> "Shows"
        "music" -> "Music"
        "musicvideos" -> "Music videos"
        "homevideos" -> "Home videos"
        "photos" -> "Photos"
        "boxsets" -> "Collections"
        "books" -> "Books"
        else -> type
    }
}
