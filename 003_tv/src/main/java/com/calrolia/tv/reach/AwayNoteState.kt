package com.calrolia.tv.reach

/**
 * The away-libraries notice to show, or null when there is none, and the action that dismisses it;
 * [rememberAwayNoteState] builds it.
 */
data class AwayNoteState(val notice: AwayNotice? = null, val dismiss: () -> Unit = {})
