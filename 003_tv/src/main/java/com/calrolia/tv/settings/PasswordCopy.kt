/*
 * Holds the fixed English lines for the change-password dialog and the household members pages. It
 * also maps each password-change outcome and each member-action outcome to the line to show.
 * Several constants are aliases of others, so one edit can relabel more than one place.
 */
package com.calrolia.tv.settings

/** The words behind the change-password panel and the household members pages. */
object PasswordCopy {
    const val ROW = "Change password"
    const val TV_CHANGE_HINT = "Use your phone or the family computer"

    const val CLOSE = "Close"
    /**
     * DIALOG_TITLE and SUBMIT both alias ROW, so changing ROW relabels the settings row, the
     * dialog title and the submit button together.
     */
    const val DIALOG_TITLE = ROW
    const val FIELD_CURRENT = "Current password"
    const val FIELD_NEW = "New password"
    const val FIELD_NEW_AGAIN = "New password again"
    const val SUBMIT = ROW
    const val CANCEL = "Cancel"

    const val ERROR_MISMATCH = "Those two do not match. Try the new password again."
    const val ERROR_WRONG_CURRENT = "That current password did not match. Nothing was changed."
    /**
     * Also returned for MemberActionOutcome.EMPTY_PASSWORD, so it serves both the own-password and
     * the set-member-password flows.
     */
    const val ERROR_EMPTY = "A password cannot be empty."
    /**
     * Shared by both lineFor overloads for their UNREACHABLE outcome.
     */
    const val ERROR_TRANSIENT = "Could not reach your server. Nothing was changed."
    const val ERROR_THROTTLED = "Too many tries just now. Wait a few minutes and try again."
    const val ERROR_SESSION_ENDED =
        "Calrolia lost its connection to your server. Nothing was changed."

    const val SUCCESS = "Password changed. Your other devices stay signed in."

    /**
     * userName is inserted as given, with no trimming or fallback.
     */
    fun rowHint(userName: String): String =
        "For signing in to this server as $userName"

    fun tvChangeBody(userName: String): String =
        "To change $userName's password, open Calrolia on your phone or the family computer " +
            "and go to Settings."

    /** One line per outcome, all plain. */
    fun lineFor(outcome: PasswordChangeOutcome): String = when (outcome) {
        // The when has no else branch, so it must cover every PasswordChangeOutcome; adding an
        // outcome breaks compilation until it gets a line here.
        PasswordChangeOutcome.CHANGED -> SUCCESS
        PasswordChangeOutcome.WRONG_CURRENT -> ERROR_WRONG_CURRENT
        PasswordChangeOutcome.EMPTY -> ERROR_EMPTY
        PasswordChangeOutcome.THROTTLED -> ERROR_THROTTLED
        PasswordChangeOutcome.SESSION_ENDED -> ERROR_SESSION_ENDED
        PasswordChangeOutcome.UNREACHABLE -> ERROR_TRANSIENT
    }

    // Household management.
    const val GROUP = "Household"
    const val MEMBERS_ROW = "Household members"
    const val MEMBERS_HINT = "Add, remove, or set passwords"
    /**
     * Aliases MEMBERS_ROW, so the page title always matches the row that opens it.
     */
    const val MEMBERS_TITLE = MEMBERS_ROW
    const val BACK = "Back"
    const val STATUS_PASSWORD_SET = "Password set"
    const val STATUS_NO_PASSWORD = "No password"
    const val STATUS_THAT_IS_YOU = "That is you"
    const val ACTION_SET_PASSWORD = "Set password"
    const val ACTION_REMOVE_MEMBER = "Remove member"
    const val ACTION_ADD_MEMBER = "Add member"
    const val SET_PASSWORD_NOTE =
        "No current password is needed. Their devices stay signed in."
    /**
     * Aliases ACTION_ADD_MEMBER, so the dialog title follows the button label.
     */
    const val ADD_MEMBER_TITLE = ACTION_ADD_MEMBER
    const val FIELD_MEMBER_NAME = "Name"
    const val ADD_MEMBER_NOTE =
        "They sign in with this name and password on their own devices."

    const val MEMBER_NOT_PERMITTED =
        "Your server did not allow that. Only an administrator can manage members."
    const val MEMBER_REFUSED = "Your server would not do that. Nothing was changed."
    const val MEMBER_NAME_NEEDED = "A member needs a name."

    fun setPasswordTitle(userName: String): String = "Set a password for $userName"

    // Says what removing a member takes away on the server and what stays on their devices.
    fun removeConfirm(userName: String): String =
        "Remove $userName? Their sign-in and watch history on this server are removed. " +
            "Anything already on their devices stays put."

    /** One line per outcome, all plain; a finished action needs no line. */
    fun lineFor(outcome: MemberActionOutcome): String = when (outcome) {
        // DONE yields an empty string, unlike CHANGED in the password overload, which has its own
        // success line.
        MemberActionOutcome.DONE -> ""
        MemberActionOutcome.NOT_PERMITTED -> MEMBER_NOT_PERMITTED
        MemberActionOutcome.EMPTY_PASSWORD -> ERROR_EMPTY
        MemberActionOutcome.NAME_NEEDED -> MEMBER_NAME_NEEDED
        MemberActionOutcome.REFUSED -> MEMBER_REFUSED
        MemberActionOutcome.UNREACHABLE -> ERROR_TRANSIENT
    }
}
