/*
 * Holds every fixed string the watch-from-anywhere setup screens show, grouped by the step that
 * shows them. Two functions build text from inputs: offerPrice picks one of three price lines from
 * a nullable entitlement flag, and doneTailnet hands off to NasSetupCopy. The all() function
 * gathers each constant, each offerPrice branch and one sample doneTailnet line into a single
 * list, so a new string must be added there as well.
 */
package com.calrolia.tv.setup

import com.calrolia.tv.remote.Pricing

/** Every piece of text the Watch-from-anywhere setup shows. */
object AnywhereCopy {

    const val TITLE = "Watch from anywhere"

    /**
     * Offer copy, used while anywhereStep returns Offer, which it does for as long as started is
     * false.
     */
    const val OFFER_TITLE = "Watch from anywhere, without a PC"
    const val OFFER_BODY =
        "Your server can have its own web address, through your own free Tailscale account, " +
        "so the phones and televisions in your household can watch when they are not at home. " +
        "Nothing is opened on your router, and your films never pass through Calrolia."

    /** The price line on the offer; [entitled] is null while it is not yet known. */
    fun offerPrice(entitled: Boolean?, storePrice: String? = null): String = when (entitled) {
        // Once the unlock is known to be on the account, no price is shown because there is
        // nothing left to buy.
        true  -> "Watching away from home is unlocked on your account."
        // The store price goes through Pricing.priceLine, and a fixed sentence after it says the
        // unlock is one-time; all() calls this with the default storePrice of null.
        false -> "${Pricing.priceLine(storePrice)} One-time unlock, never a subscription."
        // While entitlement is unknown, one sentence has to fit both cases: it states the amount
        // through Pricing.amount and tells an already-unlocked household that it need not buy.
        null  ->
            "Watching away from home is a one-time unlock - ${Pricing.amount(storePrice)}, never a subscription. " +
            "If your household has already unlocked it, there is nothing more to buy."
    }

    const val OFFER_UNENTITLED_NOTE =
        "You can set this up now and unlock it whenever you like - the address is made ready, " +
        "and it starts working away from home once the unlock is on your account."

    const val OFFER_ACTION = "Set this up"
    const val OFFER_LATER = "Not now"

    /**
     * Paste copy, used when setup has started on a device that is not a television and the file
     * has not yet been pasted.
     */
    const val PASTE_TITLE = "One more part, in the same file"
    const val PASTE_BODY =
        "This is the same file you pasted to start your server, with the watching-away-from-home " +
        "part added at the bottom. Replace the whole file with this one and start it again. " +
        "Your server does not restart and nothing it holds is touched - the only new thing is the part below it."

    const val PASTE_WHERE = "It goes in the same place as before: Container Manager on a Synology, or Docker on a TerraMaster."

    const val PASTE_COPY = "Copy the file"
    const val PASTE_SHARE = "Send it to myself"
    const val PASTE_CONTINUE = "I have started it"

    /**
     * Waiting copy, used after pasting while the status is still null or not yet claimed.
     */
    const val WAITING_TITLE = "Looking for it on your network"
    const val WAITING_BODY = "The first start pulls the part down, which can take a couple of minutes. You can leave this screen open."
    const val WAITING_TIMEOUT =
        "Calrolia has not heard from it yet. Either it is still downloading, or your box's Docker did not " +
        "accept the file - its own log will say which."
    const val WAITING_AGAIN = "Look again"

    const val CLAIMING_BODY =
        "Calrolia found it and is switching it on. " +
        "It adds one account to your server for watching away from home, and that takes a few seconds."

    const val CLAIM_REFUSED_TITLE = "Calrolia could not switch it on yet"
    const val CLAIM_REFUSED_NOTE = "Nothing on your server was changed. Your server and everyone watching at home are unaffected."
    /**
     * Explains a refused claim that needs a setup code, which Calrolia can only make while the
     * user is signed in.
     */
    const val CLAIM_NEEDS_SIGN_IN =
        "Sign in to Calrolia on this device and look again - this part needs a setup code, and Calrolia " +
        "can only make one while you are signed in."

    /**
     * Funnel copy, used only once the server is claimed and no Tailscale login is needed, because
     * anywhereStep checks needsTailscaleLogin before needsFunnelEnable.
     */
    const val FUNNEL_TITLE = "One more click on your Tailscale page"
    const val FUNNEL_BODY =
        "Your Tailscale account has not allowed a public web address yet, and only you can turn that on. " +
        "Scan this code, or open the link, and approve it there."
    const val FUNNEL_QR_HINT = "Point your phone's camera at the code."
    /**
     * The same wording as LOGIN_NO_QR, kept as its own constant so each step owns its text.
     */
    const val FUNNEL_NO_QR =
        "That link is too long for a code, so open it on the device you are holding instead."
    const val FUNNEL_WAITING =
        "You only do this once. Calrolia tries again every few minutes, so this screen moves on by itself."

    /**
     * Login copy, used when the claimed status reports needsTailscaleLogin.
     */
    const val LOGIN_TITLE = "One sign-in left"
    const val LOGIN_BODY =
        "Your server connects to the internet through your own free Tailscale account, so Calrolia never " +
        "holds a key to it. Scan this code, or open the link, and sign in to Tailscale."
    const val LOGIN_QR_HINT = "Point your phone's camera at the code."
    const val LOGIN_NO_QR =
        "That link is too long for a code, so open it on the device you are holding instead."
    const val LOGIN_WAITING = "Calrolia is watching for you to finish. You can leave this screen open."
    const val LOGIN_LATER = "Finish this later"

    /** The handoff copy, seen only on a television, which passes the steps to a phone. */
    const val HANDOFF_TITLE = "Open the steps on your phone"
    /**
     * anywhereStep sends a television to this step as soon as setup starts, ahead of every paste,
     * claim or login check.
     */
    const val HANDOFF_BODY =
        "Setting this up means pasting a file into your box's Docker page and signing in to Tailscale once - " +
        "neither belongs on a television. Scan this for the steps on your phone."
    const val HANDOFF_QR_HINT = "Point your phone's camera at the code."
    const val HANDOFF_PRIVACY =
        "The code opens a page and carries nothing else. No password, no account, and nothing about your home is in it."

    const val DONE_TITLE = "Watching away from home is ready"
    const val DONE_BODY =
        "Your server has its own web address now. It is on the public internet and it is not a secret, so " +
        "the passwords on your server are what keep strangers out."

    /**
     * Delegates so the done line matches the NAS setup wording; all() passes a sample tailnet and
     * applies orEmpty.
     */
    fun doneTailnet(tailnet: String?) = NasSetupCopy.doneTailnet(tailnet)

    /**
     * Used when the library picker is on the same screen; DONE_CHOICE_IN_SETTINGS gives the
     * Settings path instead, and LIBRARIES_NOT_SAVED must name the same path.
     */
    const val DONE_CHOICE_HERE = "One choice is left: which libraries travel. Nothing leaves home until you pick."
    const val DONE_CHOICE_IN_SETTINGS =
        "One choice is left: which libraries travel. Open Settings, then Watch from anywhere, then " +
        "Which libraries travel - nothing leaves home until you pick."

    /**
     * saveLibrariesChoice stores this in state.librariesProblem when a save throws anything other
     * than a cancellation, and clears it after a successful save.
     */
    const val LIBRARIES_NOT_SAVED =
        "Calrolia could not save that on your server just now, so nothing travels yet. " +
        "Try again, or choose later: Settings, then Watch from anywhere, then Which libraries travel."
    const val LIBRARIES_LATER = "Finish without choosing"

    const val DONE_ACTION = "Finish"

    /** Every string the screens show. */
    fun all(): List<String> = listOf(
        TITLE, OFFER_TITLE, OFFER_BODY,
        offerPrice(true), offerPrice(false), offerPrice(null),
        OFFER_UNENTITLED_NOTE, OFFER_ACTION, OFFER_LATER,
        PASTE_TITLE, PASTE_BODY, PASTE_WHERE, PASTE_COPY, PASTE_SHARE, PASTE_CONTINUE,
        WAITING_TITLE, WAITING_BODY, WAITING_TIMEOUT, WAITING_AGAIN,
        CLAIMING_BODY, CLAIM_REFUSED_TITLE, CLAIM_REFUSED_NOTE, CLAIM_NEEDS_SIGN_IN,
        LOGIN_TITLE, LOGIN_BODY, LOGIN_QR_HINT, LOGIN_NO_QR, LOGIN_WAITING, LOGIN_LATER,
        FUNNEL_TITLE, FUNNEL_BODY, FUNNEL_QR_HINT, FUNNEL_NO_QR, FUNNEL_WAITING,
        HANDOFF_TITLE, HANDOFF_BODY, HANDOFF_QR_HINT, HANDOFF_PRIVACY,
        DONE_TITLE, DONE_BODY, DONE_ACTION,
        DONE_CHOICE_HERE, DONE_CHOICE_IN_SETTINGS,
        LIBRARIES_NOT_SAVED, LIBRARIES_LATER,
        doneTailnet("example.ts.net").orEmpty(),
    )
}
