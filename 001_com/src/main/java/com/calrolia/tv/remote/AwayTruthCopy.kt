package com.calrolia.tv.remote

/**
 * The strings the Watch-from-anywhere status and action outcomes print, from the
 * point of view of the device in your hand.
 *
 * Kept apart from the screen so the sentences can be checked on their own.
 * None of this stores or emits anything. It holds sentences.
 */
object AwayTruthCopy {

    // --- From any device in the household -----------------------------------

    /** The NAS serving [media] is sharing the library outside the home. */
    fun onFromServer(media: String): String =
        "ON - your NAS ($media) is sharing your library outside your home."

    /**
     * The NAS is set to share but hasn't checked in. When [ago] is known, it
     * says when sharing was last confirmed.
     */
    fun serverQuiet(ago: String?, media: String): String =
        if (ago == null) {
            "ON - your NAS ($media) hasn't checked in. Make sure it is switched on; $HELPER_NEXT_STEP"
        } else {
            "ON, last confirmed $ago - your NAS ($media) hasn't checked in since. " +
                "Make sure it is switched on; $HELPER_NEXT_STEP"
        }

    /** The NAS is set to share, but its away address isn't answering. */
    fun serverNotReachable(media: String): String =
        "Not reachable - your NAS ($media) is set to share your library outside your home, " +
            "but the away address isn't answering. Make sure it is switched on; $HELPER_NEXT_STEP"

    /** This device cannot tell from here whether sharing set up elsewhere is on. */
    const val ROW_NOT_OURS =
        "Watch from anywhere is set up elsewhere in your household. This device can't tell whether it is on from here."

    /** Shown on a PC when the NAS, not the PC, does the sharing. */
    fun sharingFromServerBadge(media: String): String =
        "Your NAS ($media) shares your library outside your home. You can close this PC."

    // --- From the device in your hand, once it is asked --------------------

    /** "your NAS (...)", naming the media server on it. */
    fun nasName(media: String): String = "your NAS ($media)"

    /**
     * Whether the NAS has checked in recently. When it hasn't, the request is
     * said to wait rather than fail.
     */
    fun nasLiveness(media: String, fresh: Boolean): String = if (fresh) {
        "Your NAS ($media) is online."
    } else {
        "Your NAS ($media) hasn't checked in recently - make sure it is " +
            "switched on, and if it is, restart the Calrolia helper (the container " +
            "named calrolia-companion) from your NAS's Docker app. Your request will " +
            "wait until it's next running."
    }

    /**
     * Here the sharing is done by a computer named by machine, so the next step is opening Calrolia
     * on it, not the NAS helper restart the server variants give.
     */
    fun notReachable(machine: String, media: String): String =
        "Not reachable - $machine is set to share $media outside your home, but the away " +
            "address isn't answering. Open Calrolia there to bring it back."

    // --- Moving to another machine -----------------------------------------

    /**
     * A handoff: [media] is taking over and [machine] has stopped sharing
     * outside the home.
     */
    fun moving(machine: String, media: String): String =
        "Moving - $media is taking over. $machine has stopped " +
            "sharing it outside your home."

    /**
     * Starts lowercase with "if it is" because serverQuiet and serverNotReachable append it after
     * "Make sure it is switched on; ". nasLiveness writes the same restart sentence out inline, so
     * a change here needs the same change there.
     */
    const val HELPER_NEXT_STEP =
        "if it is, restart the Calrolia helper (the container named calrolia-companion) from your NAS's Docker app."
}
