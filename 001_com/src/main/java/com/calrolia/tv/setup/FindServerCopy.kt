package com.calrolia.tv.setup

/**
 * The copy the user reads on Find your server, kept as data so tests can check it.
 */
object FindServerCopy {

    const val LOOKING = "Looking on your network... this usually takes a second."
    const val PICK_ONE = "Pick your server, or type its address."
    const val PHONE_WIFI = "Make sure this phone is on your home Wi-Fi."

    const val MISS_TITLE = "Calrolia has not found it yet"

    /** Opener for the miss paragraph on the attach path, which names three causes. */
    const val MISS_OPENER = "Three things this usually is."

    /** Opener for the miss paragraph on the new-server path, which names four causes. */
    const val MISS_OPENER_NEW_SERVER = "Four things this usually is."

    /**
     * Used only in the new-server body, where the container may be fresh.
     */
    const val SUSPECT_STILL_STARTING =
        "The container may still be starting - the first start unpacks the app and can take a minute."
    const val SUSPECT_OTHER_SERVER =
        "Another media server on the same box, Jellyfin for example, may be answering the " +
            "search first."
    /**
     * Used only in the attach body, which replaces the still-starting suspect with this one.
     */
    const val SUSPECT_NOT_AWAKE =
        "Your server may be off or asleep - a box that has just woken up takes a moment " +
            "to answer."

    /**
     * Shared by both miss bodies, so a change here shows on both paths.
     */
    const val SUSPECT_DIFFERENT_NETWORK =
        "This device may be on a different network from your box - a guest network, or a " +
            "separate band your router keeps apart."

    const val SUSPECT_DROPPED =
        "Or something on your network is quietly dropping the message Calrolia uses to find " +
            "things."

    /**
     * The opener's count must match the suspects that follow: four here (still starting, other
     * server, different network, dropped).
     */
    const val MISS_BODY_NEW_SERVER: String =
        "$MISS_OPENER_NEW_SERVER $SUSPECT_STILL_STARTING $SUSPECT_OTHER_SERVER " +
            "$SUSPECT_DIFFERENT_NETWORK $SUSPECT_DROPPED"

    /**
     * Three suspects follow, matching MISS_OPENER: not awake, different network, dropped.
     */
    const val MISS_BODY_ATTACH: String =
        "$MISS_OPENER $SUSPECT_NOT_AWAKE $SUSPECT_DIFFERENT_NETWORK $SUSPECT_DROPPED"

    const val MISS_ACTION_COMMON =
        "Any of those is fixed by naming the address yourself. Your box's address, then a " +
            "colon, then the number."

    /**
     * The 8100 named here is the new server's port, unlike the 8096 Jellyfin port in
     * ADDRESS_HINT_ANY.
     */
    const val MISS_ACTION_NEW_SERVER =
        "Any of those is fixed by naming the address yourself: your NAS's address, a " +
            "colon, and 8100, the number your new Calrolia server answers on. Your NAS's " +
            "own web page, the one you sign in to in a browser, shows its address. One " +
            "thing an address cannot fix: a NAS with an ARM processor cannot run the " +
            "server at all, and its Docker app shows an error for the container."

    /** The new-server action for a Linux machine: the address comes from the router. */
    const val MISS_ACTION_NEW_SERVER_LINUX =
        "Any of those is fixed by naming the address yourself: the machine's address, a " +
            "colon, and 8100, the number your new Calrolia server answers on. Your router's " +
            "list of devices shows the machine's address. One thing an address cannot fix: " +
            "a machine with an ARM processor, a Raspberry Pi for example, cannot run the " +
            "server at all."

    /**
     * Starts with the same two sentences as MISS_ACTION_COMMON, then adds where to find the
     * address.
     */
    const val MISS_ACTION_ATTACH =
        "Any of those is fixed by naming the address yourself. Your box's address, then a " +
            "colon, then the number. The box's own settings page, or your router's list of " +
            "devices, will show it."

    /** Example address for the address field, using Jellyfin's port. */
    const val ADDRESS_HINT_ANY = "192.168.1.20:8096"

    /** Shown when nothing answers on a typed address. */
    const val ADDRESS_SILENT =
        "Nothing answered on that address. Check the address, and check that your server " +
            "is running and on this network."
}
