package com.calrolia.tv.trakt

object TraktCopy {

    // TODO: approved Trakt logo assets from app.trakt.tv/branding - light +
    // dark, unaltered, clear space = the height of the T. Text-only until they are
    // in the design system.
    const val LOGO_ASSET_TODO =
        "TODO: approved Trakt logo assets from app.trakt.tv/branding - light + " +
            "dark, unaltered, clear space = the height of the T. Text-only until they " +
            "are in the design system."

    // ---- The Settings group.

    const val GROUP_TITLE = "Trakt"

    /**
     * This makes the same promise about what travels as CONNECT_CONFIRM, so change the two
     * together.
     */
    const val GROUP_CAPTION =
        "Connect a Trakt account and Calrolia marks what you watch there, as you watch " +
            "it. Your files stay where they are - what travels is the title and how far " +
            "through it you got."

    /**
     * A when with no else must cover every case, so a new TraktLink state will not compile until
     * it gets a line here. Null means show no status line at all. A connection without a user name
     * reads just "Connected".
     */
    fun statusLine(link: TraktLink): String? = when (link) {
        // Unavailable: say nothing.
        TraktLink.Unavailable -> null
        TraktLink.NotConnected -> "Not connected"
        is TraktLink.Connected -> link.userName
            ?.let { "Connected as $it" }
            ?: "Connected"
        TraktLink.SignedOut -> "Trakt signed this device out - connect again to carry on"
        is TraktLink.Refused -> when (link.kind) {
            TraktRefusal.ACCOUNT_LIMIT -> "Trakt says this account has reached one of its limits"
            TraktRefusal.VIP_ONLY -> "Trakt says this needs a paid Trakt subscription"
            TraktRefusal.LOCKED -> "Trakt has locked this account"
        }
    }

    /**
     * The link to Trakt's own page that explains a refusal, when one was given.
     * Null for every link but a refusal.
     */
    fun refusalLink(link: TraktLink): String? =
        (link as? TraktLink.Refused)?.upgradeUrl

    const val CONNECT_ACTION = "Connect a Trakt account"

    const val CONNECT_HINT = "Shows a code to approve on your phone or computer"

    /**
     * This promises what is and is not sent. Keep it true to what the app actually sends to Trakt.
     */
    const val CONNECT_CONFIRM =
        "Calrolia will show you a short code to approve on trakt.tv. After that, " +
            "everything you finish here is marked watched on your Trakt profile, " +
            "along with how far through you got. Calrolia never sends your files, " +
            "never lists your library, and never changes anything on your own server. " +
            "You can disconnect at any time."

    const val CONNECT_CONFIRM_YES = "Yes, connect Trakt"

    const val CONNECT_CONFIRM_YES_HINT = "Shows a code to approve"

    const val CONNECT_CONFIRM_NO = "Not now"

    const val DISCONNECT_ACTION = "Disconnect from Trakt"

    const val DISCONNECT_HINT = "Stops marking anything watched"

    const val DISCONNECT_CONFIRM =
        "Disconnect this Calrolia from Trakt? Nothing already on your Trakt profile " +
            "changes - Calrolia simply stops adding to it."

    const val DISCONNECT_CONFIRM_YES = "Yes, disconnect"

    const val DISCONNECT_CONFIRM_NO = "Stay connected"

    // ---- The code-pairing screen.

    const val CONNECT_TITLE = "Connect Trakt"

    const val CONNECT_BODY =
        "Point your phone's camera at the square, or open the address below on any " +
            "computer. Then type the code in."

    const val CONNECT_CODE_LABEL = "Your code"

    /** Shown when there is no QR to draw. */
    const val CONNECT_NO_QR = "Open the address below on your phone or computer."

    const val CONNECT_WAITING =
        "Waiting for you to approve it on trakt.tv..."

    const val CONNECT_CANCEL = "Never mind"

    const val CONNECT_DONE = "Done"

    const val CONNECT_UNREACHABLE =
        "Calrolia could not reach Trakt just now. Try again in a moment."

    /**
     * What a poll result says to the person. Null for Pending, SlowDown and Offline,
     * which are not a final answer.
     */
    fun pollLine(poll: TraktDevicePoll): String? = when (poll) {
        is TraktDevicePoll.Approved -> "Connected."
        TraktDevicePoll.Denied -> "That was turned down on trakt.tv. Nothing here has changed."
        TraktDevicePoll.Expired -> "That code ran out. Ask for a new one."
        TraktDevicePoll.Invalid -> "Trakt did not recognise that code. Ask for a new one."
        TraktDevicePoll.AlreadyUsed -> "That code has already been used. Ask for a new one."
        // These three are not a final answer, so they get no text. TraktDevicePoll is sealed, so a
        // new outcome must be placed here before this compiles.
        TraktDevicePoll.Pending, TraktDevicePoll.SlowDown, TraktDevicePoll.Offline -> null
    }
}
