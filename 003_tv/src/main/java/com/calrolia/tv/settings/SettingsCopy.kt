package com.calrolia.tv.settings

/** The words the settings page uses that belong to no one lock or switch. */
object SettingsCopy {
    /**
     * This separates what signing a device out ends (its access and its slot) from what it leaves
     * alone (stored away-from-home access and downloads).
     */
    const val SIGNED_IN_DEVICES =
        "Devices signed in to your Calrolia account. Signing one out frees a slot and ends " +
            "that device's access to your Calrolia account. It does not take back away-from-home " +
            "access already stored on that device, and anything already downloaded on it stays put."

    /** Row label for the skip intro and credits switch. */
    const val SKIP_PROMPTS_ROW = "Show skip intro and credits buttons"

    /** What the skip switch does, on this device only. */
    const val SKIP_PROMPTS_HINT =
        "On shows a Skip button when a title's intro or credits are marked. Off hides it and " +
            "plays straight through. This applies to this device only."

    /** Row label for the autoplay switch. */
    const val AUTO_PLAY_NEXT_ROW = "Play the next episode automatically"

    /** What the autoplay switch does, on this device only. */
    const val AUTO_PLAY_NEXT_HINT =
        "On counts down at the end of an episode and starts the next one, with a Cancel " +
            "button to stop it. Off waits for you to press Play next episode. This applies to " +
            "this device only."

    // The Calrolia account group.
    const val CALROLIA_ACCOUNT_GROUP = "Calrolia account"
    const val SIGN_OUT_ROW = "Sign out of Calrolia account"
    /**
     * DELETE_ACCOUNT_PAIRED_NOTE covers the case where a paired device does not offer this row.
     */
    const val DELETE_ACCOUNT_ROW = "Delete Calrolia account"

    // Explains why a device that joined with a pairing code does not offer to delete
    // the household's Calrolia account, and where deleting it is possible.
    const val DELETE_ACCOUNT_PAIRED_NOTE =
        "This device joined the household's Calrolia account with a pairing code, so it " +
            "does not offer to delete that Calrolia account. To delete it, use a device " +
            "that signed in with its email, or accounts.example/delete."

    // The signed-in card's email row label.
    const val SIGNED_IN_AS_EMAIL_LABEL = "Signed in as"

    const val SUPPORT_ADDRESS = "support@helpdesk.example"

    const val LEGAL_NOTICES_ROW = "Legal notices"
    const val LEGAL_NOTICES_HINT = "Licenses, attributions, and notices"

    const val CLOSE_TO_TRAY_ROW = "Keep running in the system tray"

    // The Anywhere card's lines.
    const val CARD_AT_HOME_FREE = "Watching at home is free."
    const val CARD_UNLOCKED = "Watch from anywhere: unlocked."

    // Library scoping, as the server's owner and as a member see it.
    const val SCOPING_OWNER =
        "Choose which libraries are reachable when you are away. Personal libraries stay private."
    /**
     * Owner and member get different scoping text, and only the owner's version invites a change.
     */
    const val SCOPING_MEMBER =
        "The libraries you can reach when you are away. Only your server's owner can change this."

    /** Music settings. Off by default. */
    const val MUSIC_GROUP = "Music"
    const val MUSIC_GROUP_HINT = "How your music sounds. Off unless you ask for it."

    /** Volume normalization, and where to turn on the loudness scan it depends on. */
    const val NORMALIZATION_ROW = "Even out track volume"
    /**
     * serverSourceName is inserted as written, as the place where the loudness scan is turned on.
     */
    fun normalizationHint(serverSourceName: String): String =
        "Uses loudness your server measured, so a loud track does not jump out after a " +
            "quiet one. It only ever turns tracks down, never up. If nothing changes, your " +
            "server has not measured your music yet - turn on the loudness scan for your " +
            "music library in $serverSourceName and let it run."

    /** Says where household members are managed. */
    const val MEMBERS_ON_THE_HUB =
        "Household members are added and given passwords in the Calrolia app on a Windows " +
            "PC. Everything else on this page you can do from here."

    /** Says where the server-side jobs are set up. */
    const val SERVER_UPKEEP_ELSEWHERE =
        "The nightly copy of your library details, and letting devices find this server by " +
            "themselves, are set up in the Calrolia app on a Windows PC or on your television."

    /** Under the purchased-walls group. */
    const val PURCHASED_WALLS_GROUP_HINT =
        "Films and shows you bought somewhere else appear as their own rows. Turn one off " +
            "to hide it on this device."

    /** One line for every purchased-wall switch. */
    const val PURCHASED_WALLS_SWITCH_HINT = "Off hides this row on this device."

    /** Says that these titles play in the store's own app, not in Calrolia. */
    const val PURCHASED_WALLS_HANDOFF_NOTE =
        "Calrolia does not play these - it hands each one to the store's own app, which " +
            "plays it under the store account that bought it. Turn a switch off and " +
            "nothing from that store appears anywhere in Calrolia on this device."

    /** The Update section. */
    const val UPDATE_HINT = "Downloads and verifies, then runs the installer"
    /**
     * UPDATE_HINT gives the order of the work: download, then verify, then run the installer.
     */
    const val UPDATE_WORKING = "Updating Calrolia..."
    const val UPDATE_WORKING_HINT = "Please wait"

    /** Explains the close-to-tray switch for the duty this machine has for the Anywhere link. */
    fun closeToTrayHint(duty: TrayDuty): String = when (duty) {
        // Only this case presents On as the setting to use, because closing the app here takes the
        // link away from phones away from home. Every case names Off as the default.
        TrayDuty.HOSTS_THE_LINK ->
            "This PC hosts your Anywhere link. Leave it running, or the phones away from " +
                "home lose it until you open Calrolia again. On is the setting for that: " +
                "Calrolia keeps running in the tray, and you quit from the tray icon instead. " +
                "Off (the default) quits Calrolia completely when you close the window."
        // Here closing the window changes nothing the household relies on, because the box the
        // server runs on keeps the link up.
        TrayDuty.SIDECAR_HOLDS_THE_LINK ->
            "Your Anywhere link lives on the box your server runs on, and that box keeps it " +
                "up whether Calrolia is open here or not. Closing this window changes nothing " +
                "your household relies on. Off (the default): closing the window quits " +
                "Calrolia completely. On: it keeps running in the tray, and you quit from the " +
                "tray icon instead."
        // With no link duty, the switch only changes what closing the window does.
        TrayDuty.NO_DUTY ->
            "Off (the default): closing the window quits Calrolia completely. On: it keeps " +
                "running in the tray, and you quit from the tray icon instead. On this PC it " +
                "only changes what closing the window does."
    }

    /** Same hint, from the two flags that decide the duty. */
    fun closeToTrayHint(hostsAnywhereLink: Boolean, anywhereLinkOnSidecar: Boolean = false): String =
        closeToTrayHint(trayDutyOf(hostsAnywhereLink, anywhereLinkOnSidecar))

    /** Hints for asking whichever machine holds the link to switch away-from-home access on or off. */
    fun requestRemoteOnHint(anywhereLinkOnSidecar: Boolean): String =
        if (anywhereLinkOnSidecar) "Asks the box your server runs on to switch it on"
        else "Asks the computer at home to switch it on"

    /**
     * This makes the same choice as requestRemoteOnHint: true names the box the server runs on,
     * and false names the computer at home.
     */
    fun requestRemoteOffHint(anywhereLinkOnSidecar: Boolean): String =
        if (anywhereLinkOnSidecar) "Asks the box your server runs on to stop sharing outside your home"
        else "Asks the computer at home to stop sharing outside your home"
}
