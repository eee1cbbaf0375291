package com.calrolia.tv.setup

import com.calrolia.tv.remote.Pricing

/**
 * The words shown on the anywhere screens.
 *
 * Kept apart from the screens so a sentence is never lost to an edit in one branch.
 *
 * Described as "one-time unlock", never "subscription".
 */
object AnywhereCopy {

    // --- The offer ---

    const val TITLE = "Watch from anywhere"

    /** The offer's own headline. */
    const val OFFER_TITLE = "Watch from anywhere, without a PC"

    /** What it actually does. */
    const val OFFER_BODY =
        "Your server can have its own private web address, through your own free Tailscale " +
            "account, so the phones and televisions in your household can watch when they are " +
            "not at home. Nothing is opened on your router, and your films never pass through Calrolia."

    /**
     * The price line for the offer, worded by whether the unlock is known to be on the account.
     *
     * [storePrice] is handed to [Pricing] to be formatted.
     */
    fun offerPrice(entitled: Boolean?, storePrice: String? = null): String = when (entitled) {
        // Known unlocked: no price is shown, so storePrice is ignored on this branch.
        true -> "Watching away from home is unlocked on your account."
        // Known not unlocked: this sentence follows the price line after one space.
        // Pricing.priceLine is used here, while the unknown case below takes only Pricing.amount
        // and places it inside its own sentence. all() calls offerPrice without storePrice, so its
        // three phrasings carry whatever Pricing makes of a null price.
        false -> "${Pricing.priceLine(storePrice)} One-time unlock, never a subscription."
        // Unknown: someone else in the household may already have unlocked it.
        null -> "Watching away from home is a one-time unlock - ${Pricing.amount(storePrice)}, " +
            "never a subscription. If your household has already unlocked it, there is " +
            "nothing more to buy."
    }

    /** You can take the offer and pay later - set it up now, and it works the moment you unlock it. */
    const val OFFER_UNENTITLED_NOTE =
        "You can set this up now and unlock it whenever you like - the address is made ready, " +
            "and it starts working away from home once the unlock is on your account."

    const val OFFER_ACTION = "Set this up"

    const val OFFER_LATER = "Not now"

    // --- The compose file ---

    const val PASTE_TITLE = "One more part, in the same file"

    const val PASTE_BODY =
        "This is the same file you pasted to start your server, with the watching-away-from-home " +
            "part added at the bottom. Replace the whole file with this one and start it again. " +
            "Your server does not restart and nothing it holds is touched - the only new thing is the part below it."

    const val PASTE_WHERE =
        "It goes in the same place as before: Container Manager on a Synology, or Docker on a TerraMaster."

    const val PASTE_COPY = "Copy the file"

    const val PASTE_SHARE = "Send it to myself"

    const val PASTE_CONTINUE = "I have started it"

    // --- Waiting ---

    const val WAITING_TITLE = "Looking for it on your network"

    const val WAITING_BODY =
        "The first start pulls the part down, which can take a couple of minutes. " +
            "You can leave this screen open."

    const val WAITING_TIMEOUT =
        "Calrolia has not heard from it yet. Either it is still downloading, or your box's Docker " +
            "did not accept the file - its own log will say which."

    const val WAITING_AGAIN = "Look again"

    const val CLAIMING_BODY =
        "Calrolia found it and is switching it on. It adds one account to your server for " +
            "watching away from home, and that takes a few seconds."

    // --- The refusal ---

    const val CLAIM_REFUSED_TITLE = "Calrolia could not switch it on yet"

    const val CLAIM_REFUSED_NOTE =
        "Nothing on your server was changed. Your server and everyone watching at home are unaffected."

    /** Shown when a setup code is needed and this device is not signed in. */
    const val CLAIM_NEEDS_SIGN_IN =
        "Sign in to Calrolia on this device and look again - this part needs a setup code, and " +
            "Calrolia can only make one while you are signed in."

    // --- Allowing the private web address on the Tailscale page ---

    const val FUNNEL_TITLE = "One more click on your Tailscale page"

    const val FUNNEL_BODY =
        "Your Tailscale account has not allowed a private web address yet, and only you can turn " +
            "that on. Scan this code, or open the link, and approve it there."

    /**
     * Same sentence as LOGIN_QR_HINT and HANDOFF_QR_HINT, but kept as its own constant, so
     * changing one screen's hint leaves the others as they are.
     */
    const val FUNNEL_QR_HINT = "Point your phone's camera at the code."
    /**
     * Matches LOGIN_NO_QR word for word, and is likewise kept separate.
     */
    const val FUNNEL_NO_QR = "That link is too long for a code, so open it on the device you are holding instead."

    const val FUNNEL_WAITING =
        "You only do this once. Calrolia tries again every few minutes, so this screen moves on by itself."

    // --- Finishing the login ---

    const val LOGIN_TITLE = "One sign-in left"

    const val LOGIN_BODY =
        "Your server connects to the internet through your own free Tailscale account, so " +
            "Calrolia never holds a key to it. Scan this code, or open the link, and sign in to Tailscale."

    const val LOGIN_QR_HINT = "Point your phone's camera at the code."
    const val LOGIN_NO_QR = "That link is too long for a code, so open it on the device you are holding instead."

    const val LOGIN_WAITING =
        "Calrolia is watching for you to finish. You can leave this screen open."

    const val LOGIN_LATER = "Finish this later"

    // --- Television -> phone handoff ---

    const val HANDOFF_TITLE = "Carry on on your phone"

    const val HANDOFF_BODY =
        "Setting this up means pasting a file into your box's own Docker page and signing in to " +
            "Tailscale once, and neither of those belongs on a television. Scan this and carry on there."

    const val HANDOFF_QR_HINT = "Point your phone's camera at the code."

    /** Says plainly what the code does NOT carry. */
    const val HANDOFF_PRIVACY =
        "The code opens a page and carries nothing else. No password, no account, and nothing " +
            "about your home is in it."

    // --- Done ---

    const val DONE_TITLE = "Watching away from home is ready"

    const val DONE_BODY =
        "Your server has its own private address now. Sign in to Calrolia on a phone or a television " +
            "while you are out, and your libraries will be there."

    /**
     * The wording is shared with NAS setup rather than copied here. The result may be null, which
     * is why all() passes a sample tailnet and falls back with orEmpty().
     */
    fun doneTailnet(tailnet: String?) = NasSetupCopy.doneTailnet(tailnet)

    /**
     * all() below is written out by hand, so any new constant or offerPrice phrasing must also be
     * added to its list, or the list will quietly miss it.
     */
    const val DONE_ACTION = "Finish"

    /** Every string above, gathered in one list. */
    fun all(): List<String> = listOf(
        TITLE, OFFER_TITLE, OFFER_BODY,
        offerPrice(true), offerPrice(false), offerPrice(null), // every phrasing the screen can ask
        OFFER_UNENTITLED_NOTE, OFFER_ACTION, OFFER_LATER,
        PASTE_TITLE, PASTE_BODY, PASTE_WHERE, PASTE_COPY, PASTE_SHARE, PASTE_CONTINUE,
        WAITING_TITLE, WAITING_BODY, WAITING_TIMEOUT, WAITING_AGAIN, CLAIMING_BODY,
        CLAIM_REFUSED_TITLE, CLAIM_REFUSED_NOTE, CLAIM_NEEDS_SIGN_IN,
        LOGIN_TITLE, LOGIN_BODY, LOGIN_QR_HINT, LOGIN_NO_QR, LOGIN_WAITING, LOGIN_LATER,
        FUNNEL_TITLE, FUNNEL_BODY, FUNNEL_QR_HINT, FUNNEL_NO_QR, FUNNEL_WAITING,
        HANDOFF_TITLE, HANDOFF_BODY, HANDOFF_QR_HINT, HANDOFF_PRIVACY,
        DONE_TITLE, DONE_BODY, DONE_ACTION, doneTailnet("example.ts.net").orEmpty(),
    )
}
