/*
 * Fixed wording for the change-password dialog and the household-members screen, plus helpers that
 * build sentences around a user name. Screens read the constants directly. The two `lineFor`
 * overloads turn a result enum from either flow into the one message to show. Both flows share
 * some messages: `ERROR_EMPTY` covers an empty password, and `ERROR_TRANSIENT` covers an
 * unreachable server. So a wording change to either one shows up in both flows.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Copy for changing a user's password and managing household members.
 */
@StabilityInferred(parameters = 1)
object PasswordCopy {

    const val ROW = "Change password"

    /**
     * Shown in place of the dialog on a TV. `tvChangeBody` gives the longer version of the same
     * pointer.
     */
    const val TV_CHANGE_HINT = "Use your phone or Calrolia on a Windows PC"

    const val CLOSE = "Close"

    const val DIALOG_TITLE = "Change password"
    const val FIELD_CURRENT = "Current password"
    const val FIELD_NEW = "New password"
    const val FIELD_NEW_AGAIN = "New password again"
    const val SUBMIT = "Change password"
    const val CANCEL = "Cancel"

    const val ERROR_MISMATCH = "Those two do not match. Try the new password again."
    const val ERROR_WRONG_CURRENT = "That current password did not match. Nothing was changed."
    const val ERROR_EMPTY = "A password cannot be empty."

    /**
     * Used for `UNREACHABLE` in both `lineFor` overloads, so it must stay worded for password
     * changes and member actions alike.
     */
    const val ERROR_TRANSIENT = "Could not reach your server. Nothing was changed."

    const val ERROR_THROTTLED = "Too many tries just now. Wait a few minutes and try again."

    const val ERROR_SESSION_ENDED = "Calrolia lost its connection to your server. Nothing was changed."
    const val SUCCESS = "Password changed. Your other devices stay signed in."

    // — Household members.

    const val GROUP = "Household"
    const val MEMBERS_ROW = "Household members"
    const val MEMBERS_HINT = "Add, remove, or set passwords"
    const val MEMBERS_TITLE = "Household members"
    const val BACK = "Back"

    const val STATUS_PASSWORD_SET = "Password set"
    const val STATUS_NO_PASSWORD = "No password"
    const val STATUS_THAT_IS_YOU = "That is you"

    const val ACTION_SET_PASSWORD = "Set password"
    const val ACTION_REMOVE_MEMBER = "Remove member"
    const val ACTION_ADD_MEMBER = "Add member"

    const val SET_PASSWORD_NOTE =
        "No current password is needed. Their devices stay signed in."

    const val ADD_MEMBER_TITLE = "Add member"
    const val FIELD_MEMBER_NAME = "Name"

    const val ADD_MEMBER_NOTE =
        "They sign in with this name and password on their own devices."

    const val MEMBER_NOT_PERMITTED =
        "Your server did not allow that. Only the owner can manage members."

    const val MEMBER_REFUSED = "Your server would not do that. Nothing was changed."
    const val MEMBER_NAME_NEEDED = "A member needs a name."

    /**
     * The name is inserted as given. For example, "Guest" gives "For signing in to this server as
     * Guest".
     */
    fun rowHint(userName: String) = "For signing in to this server as $userName"

    /**
     * An apostrophe-s is appended after the name whatever it ends with. For example, "Guest" gives
     * "To change Guest's password, open Calrolia on your phone or on a Windows PC and go to
     * Settings."
     */
    fun tvChangeBody(userName: String) =
        "To change $userName's password, open Calrolia on your " +
            "phone or on a Windows PC and go to Settings."

    fun setPasswordTitle(userName: String) = "Set a password for $userName"

    fun removeConfirm(userName: String) =
        "Remove $userName? Their sign-in and watch history on this " +
            "server are removed. Anything already on their devices stays put."

    /** A [PasswordChangeOutcome] as the line to show. */
    fun lineFor(outcome: PasswordChangeOutcome): String = when (outcome) {
        // This `when` is an expression over an enum, so it must cover every outcome. Adding an
        // outcome to `PasswordChangeOutcome` stops compiling until it gets a line here.
        PasswordChangeOutcome.CHANGED -> SUCCESS
        PasswordChangeOutcome.WRONG_CURRENT -> ERROR_WRONG_CURRENT
        PasswordChangeOutcome.EMPTY -> ERROR_EMPTY
        PasswordChangeOutcome.THROTTLED -> ERROR_THROTTLED
        PasswordChangeOutcome.SESSION_ENDED -> ERROR_SESSION_ENDED
        PasswordChangeOutcome.UNREACHABLE -> ERROR_TRANSIENT
    }

    /** A [MemberActionOutcome] as the line to show; empty when it succeeded. */
    fun lineFor(outcome: MemberActionOutcome): String = when (outcome) {
        // Callers can test the result for emptiness to decide whether to show any message after a
        // member action.
        MemberActionOutcome.DONE -> ""
        // Reuses the change-password message, so an empty password reads the same in both flows.
        MemberActionOutcome.EMPTY_PASSWORD -> ERROR_EMPTY
        MemberActionOutcome.NAME_NEEDED -> MEMBER_NAME_NEEDED
        MemberActionOutcome.NOT_PERMITTED -> MEMBER_NOT_PERMITTED
        MemberActionOutcome.REFUSED -> MEMBER_REFUSED
        // Like the password overload, an unreachable server maps to `ERROR_TRANSIENT`, which also
        // says nothing was changed.
        MemberActionOutcome.UNREACHABLE -> ERROR_TRANSIENT
    }
}
