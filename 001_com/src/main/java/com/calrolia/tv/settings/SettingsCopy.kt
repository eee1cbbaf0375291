package com.calrolia.tv.settings

/**
 * The text the Settings screen shows, kept in one place outside the Composables.
 */
public object SettingsCopy {

    /** What sits under the devices signed in to the account. */
    public const val SIGNED_IN_DEVICES: String =
        "Devices signed in to your Calrolia account. Signing one out frees a slot and ends that " +
            "device's access to your Calrolia account. It does not take back away-from-home access " +
            "already stored on that device, and anything already downloaded on it stays put."

    /** The skip-prompts switch, which applies to this device only. */
    public const val SKIP_PROMPTS_ROW: String = "Show skip intro and credits buttons"
    /** What On and Off each do. */
    public const val SKIP_PROMPTS_HINT: String =
        "On shows a Skip button when a title's intro or credits are marked. Off hides it and plays straight through. This applies to this device only."

    /** The auto-play-next switch, which applies to this device only. */
    public const val AUTO_PLAY_NEXT_ROW: String =
        "Play the next episode automatically"
    /** What On and Off each do at the end of an episode. */
    public const val AUTO_PLAY_NEXT_HINT: String =
        "On counts down at the end of an episode and starts the next one, with a Cancel button to " +
            "stop it. Off waits for you to press Play next episode. This applies to this device only."

    /** The heading of the account group. */
    public const val CALROLIA_ACCOUNT_GROUP: String = "Calrolia account"
    /** The sign-out row and its confirmation. */
    public const val SIGN_OUT_ROW: String = "Sign out of Calrolia account"
    /**
     * The question, consequence, yes and keep texts make one confirmation. SIGN_OUT_KEEP is the
     * choice that backs out without signing out.
     */
    public const val SIGN_OUT_QUESTION: String = "Sign out of your Calrolia account?"
    public const val SIGN_OUT_CONSEQUENCE: String =
        "This phone stops working away from home until it is paired again with a new code. " +
            "Watching at home is unaffected."
    public const val SIGN_OUT_YES: String = "Sign out"
    public const val SIGN_OUT_KEEP: String = "Stay signed in"

    /** Deleting the account. */
    public const val DELETE_ACCOUNT_ROW: String =
        "Delete Calrolia account"
    /** Shown when this device joined with a pairing code rather than signing in with an email. */
    public const val DELETE_ACCOUNT_PAIRED_NOTE: String =
        "This device joined the household's Calrolia account with a pairing code, so it does not " +
            "offer to delete that Calrolia account. To delete it, use a device that signed in with " +
            "its email, or streamhome.example/delete."

    /** The label in front of the signed-in email. */
    public const val SIGNED_IN_AS_EMAIL_LABEL: String = "Signed in as"

    public const val SUPPORT_ADDRESS: String = "support@streamhome.example"

    /** The help row and the address it points to. */
    public const val HELP_ROW: String = "Help"
    public const val HELP_ADDRESS: String = "streamhome.example/help"
    /** The help row together with the support address. */
    public const val HELP_AND_SUPPORT_ROW: String = "Help and support"
    /**
     * This is a literal, not built from HELP_ADDRESS and SUPPORT_ADDRESS. A change to either
     * constant has to be copied here by hand.
     */
    public const val HELP_AND_SUPPORT_VALUE: String =
        "streamhome.example/help or support@streamhome.example"

    /** The legal notices row. */
    public const val LEGAL_NOTICES_ROW: String = "Legal notices"
    public const val LEGAL_NOTICES_HINT: String = "Licenses, attributions, and notices"

    public const val CLOSE_TO_TRAY_ROW: String = "Keep running in the system tray"

    /** The tray switch's help, worded for what this PC does for Watch from anywhere. */
    public fun closeToTrayHint(duty: TrayDuty): String = when (duty) {
        // This when covers every TrayDuty with no else branch, so a new duty will not compile
        // until it has its own hint.
        TrayDuty.HOSTS_THE_LINK ->
            "This PC carries Watch from anywhere for your household. Leave it running, or the " +
                "phones away from home lose it until you open Calrolia again. On is the setting " +
                "for that: Calrolia keeps running in the tray, and you quit from the tray icon " +
                "instead. Off (the default) quits Calrolia completely when you close the window."
        // The sidecar wording says closing the window affects nothing the household relies on.
        // Only HOSTS_THE_LINK warns that phones lose access.
        TrayDuty.SIDECAR_HOLDS_THE_LINK ->
            "Watch from anywhere runs on the box your server runs on, and that box keeps it up " +
                "whether Calrolia is open here or not. Closing this window changes nothing your " +
                "household relies on. Off (the default): closing the window quits Calrolia " +
                "completely. On: it keeps running in the tray, and you quit from the tray icon instead."
        TrayDuty.NO_DUTY ->
            "Off (the default): closing the window quits Calrolia completely. On: it keeps running " +
                "in the tray, and you quit from the tray icon instead. On this PC it only changes " +
                "what closing the window does."
    }

    /** [hostsAnywhereLink]: this PC carries the link. [anywhereLinkOnSidecar]: the box the server
     *  runs on carries it instead. */
    public fun closeToTrayHint(
        hostsAnywhereLink: Boolean,
        anywhereLinkOnSidecar: Boolean = false,
    ): String = closeToTrayHint(trayDutyOf(hostsAnywhereLink, anywhereLinkOnSidecar))

    /** The hints name where the request goes: the computer at home, or the box the server runs on. */
    public fun requestRemoteOnHint(anywhereLinkOnSidecar: Boolean): String =
        if (anywhereLinkOnSidecar) "Asks the box your server runs on to switch it on"
        else "Asks the computer at home to switch it on"

    /**
     * Takes the same flag as requestRemoteOnHint, so the On and Off hints always name the same
     * machine.
     */
    public fun requestRemoteOffHint(anywhereLinkOnSidecar: Boolean): String =
        if (anywhereLinkOnSidecar) "Asks the box your server runs on to stop sharing outside your home"
        else "Asks the computer at home to stop sharing outside your home"

    /** The unlock state line. */
    public fun unlockState(unlocked: Boolean): String =
        if (unlocked) "Watch from anywhere: Unlocked" else "Watch from anywhere: Locked"

    /** Turning Watch from anywhere off, and its confirmation. */
    public const val AWAY_OFF_QUESTION: String = "Turn off watch from anywhere?"
    /**
     * The line "your unlock is kept" promises that turning this off leaves the purchase in place.
     */
    public const val AWAY_OFF_CONSEQUENCE: String =
        "Your server stops being reachable outside your home, so the devices you paired will only " +
            "work on your home network. You can turn it back on any time - your unlock is kept."
    /**
     * AWAY_OFF_YES_HINT sits under this choice and states what it does.
     */
    public const val AWAY_OFF_YES: String = "Yes, turn it off"
    public const val AWAY_OFF_YES_HINT: String = "Away-from-home access stops"
    public const val AWAY_OFF_KEEP: String = "Leave it on"

    public const val CARD_AT_HOME_FREE: String = "Watching at home is free."
    public const val CARD_UNLOCKED: String = "Watch from anywhere: unlocked."

    public const val UNLOCK_ROW: String = "Unlock Watch from anywhere"
    public const val UNLOCK_ROW_HINT: String = "One-time purchase - watch away from home"

    public const val REMOTE_CONTROL_ROW: String =
        "Let your other devices turn Watch from anywhere on and off"

    /** Which libraries are reachable away from home, worded for the owner and for a member. */
    public const val SCOPING_OWNER: String =
        "Choose which libraries are reachable when you are away. Personal libraries stay private."
    /**
     * The member sees this version of the scoping text. SCOPING_OWNER, with the chooser wording,
     * is for the owner.
     */
    public const val SCOPING_MEMBER: String =
        "The libraries you can reach when you are away. Only your server's owner can change this."

    /** Music settings. Loudness is measured by the server, so the hint names where to turn that on. */
    public const val MUSIC_GROUP: String = "Music"
    public const val MUSIC_GROUP_HINT: String =
        "How your music sounds. Off unless you ask for it."

    public const val NORMALIZATION_ROW: String = "Even out track volume"
    /**
     * serverSourceName is dropped into the sentence exactly as passed. Nothing is quoted or
     * trimmed.
     */
    public fun normalizationHint(serverSourceName: String): String =
        "Uses loudness your server measured, so a loud track does not jump out after a quiet one. " +
            "It only ever turns tracks down, never up. If nothing changes, your server has not " +
            "measured your music yet - turn on the loudness scan for your music library in " +
            "$serverSourceName and let it run."

    public const val MEMBERS_ON_THE_HUB: String =
        "Household members with passwords of their own are added only in the Calrolia app on a " +
            "Windows PC. No Windows PC? Give each person a profile instead: pick the name on Home, " +
            "then Add a profile. streamhome.example/household has the rest. Everything else on this page " +
            "you can do from here."
    public const val SERVER_UPKEEP_ELSEWHERE: String =
        "The nightly copy of your library details, and letting devices find this server by " +
            "themselves, are set up in the Calrolia app on a Windows PC or on your television."

    public const val PURCHASED_WALLS_GROUP_HINT: String =
        "Films and shows you bought somewhere else appear as their own rows. Turn one off to hide " +
            "it on this device."
    public const val PURCHASED_WALLS_SWITCH_HINT: String =
        "Off hides this row on this device."

    /** Calrolia lists these titles but hands playback to the store's own app. */
    public const val PURCHASED_WALLS_HANDOFF_NOTE: String =
        "Calrolia does not play these - it hands each one to the store's own app, which plays it " +
            "under the store account that bought it. Turn a switch off and nothing from that store " +
            "appears anywhere in Calrolia on this device."

    public const val TURN_ON_HERE_HINT: String = "Sets it up on this PC"

    public const val OWNER_ONLY_FOR_MEMBER: String =
        "Only the owner can change these. Switch to the owner's profile to continue."

    /** The row that switches to the owner's profile. */
    public const val SWITCH_TO_OWNER_ROW: String = "Switch to the owner's profile"

    public const val LIBRARIES_TRAVEL_HEADING: String = "Which libraries travel"

    public const val SIGN_IN_ROW: String = "Sign in to your Calrolia account"

    /** The sign-in row's detail: how the sign-in code arrives. */
    public const val SIGN_IN_HINT: String = "With a code sent to your email"

    /** The update row's detail. */
    public const val UPDATE_HINT: String = "Downloads and verifies, then runs the installer"

    /** The update row's detail in the Google Play build. */
    public const val UPDATE_STORE_HINT: String = "Opens Google Play"
    public const val UPDATE_WORKING: String = "Updating Calrolia..."
    public const val UPDATE_WORKING_HINT: String = "Please wait"
    /** The update row's label, naming the version. */
    public fun updateTo(version: String): String = "Update to $version"

    /** The away-from-home quality choice and its explanation. */
    public const val AWAY_QUALITY_ROW: String = "Away from home quality"
    /**
     * Says the choice applies only away from home and only on this device, to match the per-device
     * scope of the other device switches.
     */
    public const val AWAY_QUALITY_HINT: String =
        "Auto checks your connection and picks the quality for you. Data saver uses the least " +
            "data, Standard suits most connections, and Best needs a fast one. If a film keeps " +
            "stopping to load, Calrolia lowers the quality and carries on from where you were. " +
            "This applies to this device only, and only away from home."

    /** What Auto last chose on this device, with the network words if any, or that it has not
     *  measured yet. */
    public fun awayQualityChosen(capBps: Long?, networkWords: String?): String =
        if (capBps == null) {
            "Not measured yet. Auto checks your connection when you start a film away from home."
        } else {
            // The rung label comes from the data layer, so the wording here follows whatever label
            // that cap maps to there.
            val label = com.calrolia.tv.data.RemoteRungs.label(capBps)
            val hours = gbAnHour(capBps)
            // The leading space is added only when there are network words, so "(about 1.8 GB an
            // hour)." gets no stray space before the full stop.
            val condition = if (networkWords != null) " $networkWords" else ""
            "Auto last chose $label (about $hours GB an hour)$condition."
        }

    /** GB an hour for a bitrate cap, one decimal, from whole arithmetic only: tenths of GB =
     *  round((bps / 8 / 1e9) * 3600 * 10), carried out in integers so the reading is deterministic. */
    public fun gbAnHour(capBps: Long): String {
        // Worked example: 4,000,000 bps × 3600 / 8 = 1,800,000,000 bytes an hour; adding
        // 50,000,000 rounds half up, and dividing by 100,000,000 gives 18 tenths. A negative cap
        // reads as 0.0. The multiply stays inside Long only for caps below about 2.5e15 bps.
        val tenthsGb = ((capBps.coerceAtLeast(0L) * 3600L / 8L + 50_000_000L) / 100_000_000L)
        // 18 tenths prints "1.8" and 5 prints "0.5". tenthsGb is never negative, so the remainder
        // is always a single digit from 0 to 9.
        return "${tenthsGb / 10}.${tenthsGb % 10}"
    }

    /** The names of the four quality choices. */
    public fun awayQualityLabel(quality: com.calrolia.tv.data.AwayQuality): String = when (quality) {
        // Covers all four AwayQuality values with no else branch, so a fifth value must be given a
        // name here before this compiles.
        com.calrolia.tv.data.AwayQuality.AUTO -> "Auto"
        com.calrolia.tv.data.AwayQuality.DATA_SAVER -> "Data saver"
        com.calrolia.tv.data.AwayQuality.STANDARD -> "Standard"
        com.calrolia.tv.data.AwayQuality.BEST -> "Best"
    }

    /**
     * These GB-an-hour figures are fixed text, not worked out by gbAnHour. Keep them in step with
     * the caps each choice actually uses.
     */
    public fun awayQualityDetail(quality: com.calrolia.tv.data.AwayQuality): String = when (quality) {
        com.calrolia.tv.data.AwayQuality.AUTO -> "Checks your connection and picks for you"
        com.calrolia.tv.data.AwayQuality.DATA_SAVER -> "Uses the least data, about 0.7 GB an hour"
        com.calrolia.tv.data.AwayQuality.STANDARD -> "A sharp picture for most connections, about 1.8 GB an hour"
        com.calrolia.tv.data.AwayQuality.BEST -> "The sharpest picture, about 3.2 GB an hour, for fast connections"
    }
}
