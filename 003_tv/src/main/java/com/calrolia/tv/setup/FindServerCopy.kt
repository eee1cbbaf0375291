package com.calrolia.tv.setup

/**
 * The words the find-a-server page says, including when the search comes back empty.
 */
object FindServerCopy {

    const val LOOKING = "Looking on your network... this usually takes a second."
    const val PICK_ONE = "Select your server, or enter an address below."

    /** The symptom, named. */
    const val MISS_TITLE = "Calrolia has not found it yet"
    /**
     * Every miss body follows this opener with exactly three suspects, so the count it promises
     * stays true.
     */
    const val MISS_OPENER = "Three things this usually is."

    /** The guesses, exactly as they read on the page. */
    const val SUSPECT_STILL_STARTING = "The container may still be starting - the first start unpacks the app and can take a minute."
    /**
     * Only the attach body uses this one.
     */
    const val SUSPECT_NOT_AWAKE = "Your server may be off or asleep - a box that has just woken up takes a moment to answer."
    const val SUSPECT_DIFFERENT_NETWORK = "This device may be on a different network from your box - a guest network, or a separate band your router keeps apart."
    const val SUSPECT_DROPPED = "Or something on your network is quietly dropping the message Calrolia uses to find things."

    /**
     * For a new server, still starting takes the place of off or asleep. Pieces are joined with
     * single spaces, so none may carry its own padding.
     */
    const val MISS_BODY_NEW_SERVER = MISS_OPENER + " " +
        SUSPECT_STILL_STARTING + " " +
        SUSPECT_DIFFERENT_NETWORK + " " +
        SUSPECT_DROPPED

    /** When attaching to an existing server, the first guess is that it is off or asleep. */
    const val MISS_BODY_ATTACH = MISS_OPENER + " " +
        SUSPECT_NOT_AWAKE + " " +
        SUSPECT_DIFFERENT_NETWORK + " " +
        SUSPECT_DROPPED

    /** The way out, and naming what it needs. */
    const val MISS_ACTION_COMMON = "Any of those is fixed by naming the address yourself. Your box's address, then a colon, then the number."
    /**
     * The leading space matters, since the common text ends at its period.
     */
    const val MISS_ACTION_NEW_SERVER = MISS_ACTION_COMMON + " Your NAS's own screen shows the address."
    const val MISS_ACTION_ATTACH = MISS_ACTION_COMMON + " The box's own screen, or your router's list of devices, will show it."

    /** The address field's placeholder. */
    const val ADDRESS_HINT_ANY = "192.168.1.20:8096"

    /** What a probe that heard nothing reports. */
    const val ADDRESS_SILENT = "Nothing answered on that address. Check the address, and check that your server is running and on this network."
}
