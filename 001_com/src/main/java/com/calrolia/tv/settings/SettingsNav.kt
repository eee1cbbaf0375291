package com.calrolia.tv.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Which settings page is open, if any.
 *
 * It is a single slot rather than a back stack: at most one page is open at a time, so Back steps
 * out of a page instead of out of Settings.
 *
 * [back] reports whether it closed a page; when nothing was open the caller handles the press.
 */
object SettingsNav {

    var open: SettingsPage? by mutableStateOf(null)
        private set

    /** The page that was open when settings was left, so coming back reopens it. */
    private var resumeAt: SettingsPage? = null

    val isOnSubPage: Boolean get() = open != null

    fun openPage(page: SettingsPage) {
        open = page
    }

    /** Hand the screen to setup without losing the page it interrupts. */
    fun leaveForSetup() {
        // If no page is open, this clears any held page, so the next enter shows the root list.
        resumeAt = open
    }

    /** Hold the open page while a full-screen room takes over. */
    fun leaveForScreen() {
        resumeAt = open
    }

    /** Setup is over; the held page is forgotten. */
    fun setupFinished() {
        resumeAt = null
    }

    /** Enter settings, reopening the held page if there is one. */
    fun enter() {
        // Read the held page before clearing it: it reopens once, and a later enter with nothing
        // held shows the root list.
        open = resumeAt
        resumeAt = null
    }

    /** Step out of the page. False when the root list is showing. */
    fun back(): Boolean {
        // False leaves the press to the caller, which then leaves Settings.
        if (open == null) return false
        open = null
        return true
    }

    fun reset() {
        open = null
        resumeAt = null
    }
}
