/*
 * Holds the TV screen's wording for connecting a server to a Calrolia account as compile-time
 * string constants, grouped by the step each belongs to. ClaimDecisions reads them in two ways.
 * precheck pairs each BLOCK_ headline with its body. stepFor pairs each failure HEADLINE with its
 * matching _DO line to build a Failed step. Because several sentences serve two steps, editing one
 * here changes every screen that reads it.
 */
package com.calrolia.tv.claim

/**
 * Every sentence the TV screen shows for connecting a server to a Calrolia account,
 * kept in one place.
 */
object ClaimCopy {

    const val GROUP = "Setting up this server"

    const val ROW = "Connect this server to your Calrolia account"
    const val ROW_HINT = "Turns on artwork and information for films your folders do not already describe"

    const val OPTIONAL_CAPTION =
        "This is optional. A server that is never connected keeps working exactly as it does now - it just never fetches anything."

    const val CONNECTED_ROW = "Connected to your Calrolia account"

    // Offered when the server already belongs to a Calrolia account.
    const val REPLACE_ROW = "Move this server to this Calrolia account"
    const val REPLACE_HINT = "It already belongs to a Calrolia account"
    const val REPLACE_CONFIRM_BODY =
        "This server already belongs to a Calrolia account. Moving it attaches it to the account this device is signed in to instead. Your films, your libraries, and everybody's watch history stay exactly as they are; only where artwork and information come from changes."
    const val REPLACE_CONFIRM_YES = "Yes, move it to this account"
    const val REPLACE_CONFIRM_NO = "Leave it where it is"

    const val DISMISS_ROW = "Done"
    const val TRY_AGAIN_ROW = "Try again"

    const val NO_ACCOUNT_ON_THIS_SHELL =
        "Set this server up from Calrolia on your phone or your computer, signed in to your Calrolia account."

    // -- the ways it does not start -------------------------------------------

    const val BLOCK_ADMIN_HEADLINE = "Only your server's owner can do this"
    /**
     * precheck shows this pair first when the device is not an administrator. stepFor reuses the
     * same pair as headline and what-to-do for a FORBIDDEN outcome, so any edit here changes both
     * screens.
     */
    const val BLOCK_ADMIN_BODY = "Sign in to your server as the owner account it was set up with, then try again."
    /**
     * precheck reaches this pair only after the administrator check passes. stepFor also reuses it
     * for a NOT_ON_YOUR_NETWORK outcome.
     */
    const val BLOCK_AWAY_HEADLINE = "Do this at home"
    const val BLOCK_AWAY_BODY =
        "A server can only be set up from a device on the same home network. Get on your home Wi-Fi and try again."
    /**
     * precheck checks this last, so it appears only when the device is both an administrator and
     * at home.
     */
    const val BLOCK_ACCOUNT_HEADLINE = "Sign in to your Calrolia account first"
    const val BLOCK_ACCOUNT_BODY =
        "This connects your server to your Calrolia account, so this device has to be signed in to it."
    const val SIGN_IN_ROW = "Sign in to your Calrolia account"

    // -- in flight --------------------------------------------------------------

    const val WORKING_MINT = "Getting your server a setup code..."
    const val WORKING_POST = "Setting your server up..."

    // -- connected --------------------------------------------------------------

    const val CONNECTED_FALLBACK =
        "This server is now part of your Calrolia household. Artwork and information will start filling in on their own."
    /**
     * stepFor uses this for OfferReplace, and CONNECTED_FALLBACK for Connected, only when the
     * server's detail is null or blank after trimming. A detail of "  Welcome " would be shown as
     * "Welcome" instead.
     */
    const val ALREADY_FALLBACK = "This server already belongs to a Calrolia account."

    // -- failures ---------------------------------------------------------------

    const val BAD_CODE_HEADLINE = "That setup code did not work"
    /**
     * Each failure HEADLINE below is paired with the _DO line that follows it, and stepFor passes
     * the two together to Failed.
     */
    const val BAD_CODE_DO = "Setup codes last five minutes and work once. Try again for a new one."

    const val REFUSED_HEADLINE = "Your Calrolia account could not take this server"
    const val REFUSED_DO = "Nothing on your server was changed. Check your account, then try again."

    const val BUSY_HEADLINE = "Your server is already finishing a setup"
    const val BUSY_DO = "Wait a moment, then try again."

    /**
     * stepFor marks this outcome as not retryable, so its what-to-do line points to the server's
     * settings rather than asking for another attempt.
     */
    const val NOT_CONFIGURED_HEADLINE = "Your server has nowhere to send this"
    const val NOT_CONFIGURED_DO =
        "Nothing was attempted. Whoever runs this server needs to give it a Calrolia address in its settings."

    const val RATE_LIMITED_HEADLINE = "Too many setup attempts from your home network"
    const val RATE_LIMITED_DO = "Waiting is the cure here. Give it a minute, then try again."

    const val OFFLINE_HEADLINE = "Your server could not reach Calrolia"
    const val OFFLINE_DO = "Your server needs to be online. Try again in a moment, unchanged."

    const val UNAVAILABLE_HEADLINE = "Calrolia cannot finish this right now"
    const val UNAVAILABLE_DO = "Nothing on your server was changed. Try again in a few minutes."

    /**
     * UNWRITABLE is the only outcome that stepFor marks as destructive, though it stays retryable.
     */
    const val UNWRITABLE_HEADLINE = "Your server could not save the setup"
    const val UNWRITABLE_DO =
        "This setup code has been used up. Make the server's data folder writable, then start again and Calrolia will get you a new code."

    /**
     * stepFor marks UNAUTHORIZED as not retryable, so this line sends the user back to sign in.
     */
    const val UNAUTHORIZED_HEADLINE = "Your server did not recognise this sign-in"
    const val UNAUTHORIZED_DO = "Sign in to your server again, then try this from Settings."

    const val UNREACHABLE_HEADLINE = "Your server did not answer"
    const val UNREACHABLE_DO = "Check that it is switched on and on your home network, then try again."

    /**
     * NO_CODE stays retryable in stepFor.
     */
    const val NO_CODE_HEADLINE = "Calrolia could not get you a setup code"
    const val NO_CODE_DO =
        "Nothing was sent to your server. Check this device's internet connection, then try again."
}
