package com.calrolia.tv.members

/**
 * The words members read, in one inspectable place: plain, and saying what is happening.
 */
object MemberCopy {

    /** The card's title. */
    const val TITLE = "Who's watching?"

    /** The admin's badge. */
    const val OWNER_BADGE = "Owner"

    /** Drawn on a member whose profile asks for a PIN. */
    const val NEEDS_PIN = "Needs a PIN"

    /** Drawn on a member whose profile asks for a password. */
    const val NEEDS_PASSWORD = "Needs a password"

    /** Put on the member who is signed in right now. */
    const val CURRENT_MARK = "Watching"

    /** The row that opens the new-profile sheet. */
    const val ADD_PROFILE_ROW = "Add a profile"

    /** Shown while the members are being read. */
    const val LOADING = "Reading who lives here..."

    /** Shown when the members could not be had. */
    const val UNREACHABLE =
        "Calrolia could not reach your server just now, so it cannot say who lives here. " +
            "Nothing has changed, and you are still signed in as you were."

    /** The PIN or password the member gave was not the one there. */
    const val WRONG_SECRET = "That was not right. Try again."

    /** Shown when a switch was tried too often. */
    const val SWITCH_RATE_LIMITED =
        "Too many tries. Wait a quarter of an hour and this will work again - waiting is the whole cure."

    /** Shown when the server could not be reached for a switch. */
    const val SWITCH_UNREACHABLE =
        "Calrolia could not reach your server, so nobody was switched. You are still signed in as you were."

    // -- Adding a profile ------------------------------------------------------------------------

    /** The add sheet's title. */
    const val ADD_PROFILE_TITLE = "Add a profile"

    /** Why a profile is worth having, said before the name is asked. */
    const val ADD_PROFILE_BODY =
        "A profile keeps its own shows, its own place in them, and its own list. " +
            "Anybody at home can switch to it; add a PIN later if you want it to ask first."

    /** The name field's prompt. */
    const val ADD_PROFILE_FIELD = "The name this profile goes by"

    /** The confirm, once the name is given. */
    const val ADD_PROFILE_SUBMIT = "Add the profile"

    /** Leaves the add sheet without adding anything. */
    const val ADD_PROFILE_CANCEL = "Not now"

    /** Shown while the server makes the profile. */
    const val ADD_PROFILE_BUSY = "Making the profile..."

    /** The action that removes a profile's password. */
    const val FREE_PROFILE_CONFIRM_ACTION = "Free this profile"

    /** Backs out of freeing a profile, leaving its password in place. */
    const val FREE_PROFILE_CANCEL = "Keep the password"

    /** Shown once a profile has been freed from its password. */
    const val FREE_PROFILE_DONE = "Done. That profile is free to switch to now."

    /** The PIN pad's prompt. */
    const val PIN_PROMPT = "Four to ten digits. The number keys on your remote work too."

    // The PIN pad's keys.
    const val PIN_CLEAR = "Clear"
    const val PIN_DELETE = "Delete"
    /**
     * Submitting the pad signs this member in, so the key says what happens next.
     */
    const val PIN_SUBMIT = "Watch"

    /** Switches from the PIN pad to the password field. */
    const val PIN_USE_PASSWORD = "Use a password instead"

    /**
     * Backing out of the pad goes back to picking a member.
     */
    const val PIN_CANCEL = "Someone else"

    const val PASSWORD_FIELD = "Password"
    /**
     * This uses the same word as PIN_SUBMIT, so both ways in read alike.
     */
    const val PASSWORD_SUBMIT = "Watch"

    /** The rows that set or remove a PIN. */
    const val SET_PIN_ROW_SELF = "Set my PIN"
    const val CLEAR_PIN_ROW = "Remove the PIN"

    /** What a PIN is, said before anything is typed. */
    const val SET_PIN_BODY =
        "A PIN is this profile's own lock: anybody at home can switch to the others freely, " +
            "and this one asks for the digits first. It is not what signs a new device in."

    const val SET_PIN_FIELD = "New PIN"
    const val SET_PIN_CONFIRM_FIELD = "New PIN again"
    const val SET_PIN_SUBMIT = "Set the PIN"
    /**
     * Shown when the two new-PIN fields differ.
     */
    const val SET_PIN_MISMATCH = "Those two do not match."

    /** Shown once a PIN went on or came off. */
    const val SET_PIN_DONE = "Done. That profile asks for the PIN now."
    /**
     * This is the counterpart of SET_PIN_DONE for a PIN that came off.
     */
    const val CLEAR_PIN_DONE = "Done. That profile no longer asks for anything."

    /**
     * The sentence for how adding a profile ended; empty when it was added.
     */
    fun addRefusal(outcome: ProfileAddOutcome): String = when (outcome) {
        // An empty string means the profile was added. This `when` names every outcome and has no
        // `else`, so a new outcome will not compile until it is given its sentence here.
        ProfileAddOutcome.DONE -> ""
        ProfileAddOutcome.NAME_TAKEN ->
            "Somebody at home already goes by that name. Pick another one."
        ProfileAddOutcome.NAME_SHAPE ->
            "Your server would not take that as a name. Try a shorter one, with letters or numbers in it."
        ProfileAddOutcome.SIGNED_OUT ->
            "This device is not signed in to your server any more, so it cannot add a profile. " +
                "Open Settings and sign in again."
        // This is worded apart from SIGNED_OUT, but both send the member to sign in again.
        ProfileAddOutcome.NOT_PERMITTED ->
            "Your server did not accept this device as one of the household's, so it added nothing. " +
                "Open Settings and sign in again."
        ProfileAddOutcome.NOT_AT_HOME ->
            "Profiles are added from a device at home."
        ProfileAddOutcome.RATE_LIMITED ->
            "That is as many new profiles as your server takes in a day. Try again tomorrow."
        ProfileAddOutcome.UNREACHABLE ->
            "Calrolia could not reach your server, so no profile was added. Try again in a moment."
    }

    /** The row that offers to remove a member's password. */
    fun freeProfileRow(memberName: String) = "Let $memberName switch without a password"

    /** The confirm shown before a member's password is removed. */
    fun freeProfileConfirm(memberName: String) =
        "Anybody at home will be able to switch to $memberName without typing anything. " +
            "Their password goes; a PIN can be set for them afterwards if they want one."

    /** The sentence a {@link ProfilePasswordClearOutcome} earns. */
    fun freeProfileRefusal(outcome: ProfilePasswordClearOutcome, memberName: String): String = when (outcome) {
        // These are the same words as FREE_PROFILE_DONE, written out a second time, so a change to
        // one must be copied to the other.
        ProfilePasswordClearOutcome.DONE -> "Done. That profile is free to switch to now."
        ProfilePasswordClearOutcome.NOT_PERMITTED ->
            "Only the person who runs your server can free a profile from its password."
        // The admin's own password stays because it is what signs a new device in, as SET_PIN_BODY
        // also says.
        ProfilePasswordClearOutcome.OWNER_KEEPS_PASSWORD ->
            "Your own password is what signs a new device in, so it stays. " +
                "Every other profile can be freed."
        // The member's name is put in because the row the member picked may no longer be on the
        // server.
        ProfilePasswordClearOutcome.NO_SUCH_MEMBER ->
            "$memberName is not on your server any more. Close this and open it again to see who is."
        ProfilePasswordClearOutcome.SIGNED_OUT ->
            "This device is not signed in to your server any more. Open Settings and sign in again."
        ProfilePasswordClearOutcome.UNREACHABLE ->
            "Calrolia could not reach your server, so nothing was changed. Try again in a moment."
    }

    /** Per-member titles and actions, interpolating the member's name. */
    fun pinTitle(memberName: String) = "$memberName's PIN"
    fun passwordTitle(memberName: String) = "$memberName's password"
    fun setPinRow(memberName: String) = "Set a PIN for $memberName"

    /**
     * The label for the current secret asked before a PIN is changed: the PIN when there is one, else the
     * password, else `null` when there is nothing to ask for.
     */
    fun setPinCurrentSecret(hasPin: Boolean, hasPassword: Boolean): String? = when {
        // A PIN is asked for before a password when a member has both.
        hasPin -> "Your current PIN"
        // A password is asked for only when there is no PIN. With neither, the caller gets `null`
        // and asks nothing.
        hasPassword -> "Your current password"
        else -> null
    }

    /** The sentence a {@link MemberPinOutcome} earns. */
    fun pinRefusal(outcome: MemberPinOutcome, memberName: String): String = when (outcome) {
        // This reuses SET_PIN_DONE for every DONE, so a change to that constant changes this
        // sentence too.
        MemberPinOutcome.DONE -> SET_PIN_DONE
        // The four-to-ten range here must match the one in PIN_PROMPT.
        MemberPinOutcome.BAD_SHAPE -> "A PIN is four to ten digits, and nothing else."
        MemberPinOutcome.NO_PASSWORD ->
            "Your server is an older one that still wants a password on a profile before it will take a PIN. " +
                "Update it, and this works."
        MemberPinOutcome.UNREADABLE -> "Calrolia could not send that. Nothing was changed - try once more."
        MemberPinOutcome.SIGNED_OUT ->
            "This device is not signed in to your server any more, so it cannot set a PIN. " +
                "Open Settings and sign in again."
        // The named member is pointed to their own device, since only the admin may set a PIN for
        // someone else.
        MemberPinOutcome.NOT_PERMITTED ->
            "Only the person who runs your server can set a PIN for somebody else. " +
                "$memberName can set their own from their own device."
        MemberPinOutcome.WRONG_PASSWORD ->
            "Changing a PIN needs the one that is on there now, and that was not it."
        MemberPinOutcome.NOT_AT_HOME ->
            "A PIN is set from a device on the same home network as your server."
        MemberPinOutcome.NO_SUCH_MEMBER ->
            "$memberName is not on your server any more. Close this and open it again to see who is."
        // These are the same words as SWITCH_RATE_LIMITED, written out a second time.
        MemberPinOutcome.RATE_LIMITED ->
            "Too many tries. Wait a quarter of an hour and this will work again - waiting is the whole cure."
        // This sentence is the same as freeProfileRefusal's UNREACHABLE one. Keep the two alike.
        MemberPinOutcome.UNREACHABLE -> "Calrolia could not reach your server, so nothing was changed. Try again in a moment."
    }

}
