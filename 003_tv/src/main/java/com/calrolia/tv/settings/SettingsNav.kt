package com.calrolia.tv.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The settings hub's own register of depth: which page is open, and therefore whether Back should
 *  close a sub-page or be left to the host. Depth above the spine only exists in this register, and
 *  it always has a way down.
 *
 *  Plain object, observable through Compose state, and torn down with the process since nothing is
 *  disk-backed. */
object SettingsNav {

    /** The page currently open below the spine, or null while the hub shows its own top-level
     *  spine. */
    var open: SettingsPage? by mutableStateOf<SettingsPage?>(null)
        private set

    /** Where the hub re-opens after a detour into setup: the page that was open when the detour
     *  started, null when it started on the top level. */
    private var resumeAt: SettingsPage? = null

    /** True while a sub-page owns the screen, which is exactly when the host must let Back reach
     *  the hub instead of firing its own exit. */
    val isOnSubPage: Boolean get() = open != null

    /**
     * Replaces any open page rather than stacking it, so depth never exceeds one and back always
     * lands on the spine.
     */
    fun openPage(page: SettingsPage) {
        open = page
    }

    /** Remember the open page because setup is about to own the screen. Paired with
     *  [setupFinished] on every exit from setup, or the remembered page opens uninvited the next
     *  time the hub is entered. */
    fun leaveForSetup() {
        // Called on the spine this stores null, so the next enter lands on the spine.
        resumeAt = open
    }

    /** Setup finished or was abandoned: either way nothing will be re-entered. */
    fun setupFinished() {
        resumeAt = null
    }

    /** The host is entering the settings view: re-open the page the person was looking at, or the
     *  spine. */
    fun enter() {
        // Overwrites whatever was open; clearing resumeAt means only the first enter after a
        // detour re-opens the page.
        open = resumeAt
        resumeAt = null
    }

    /** Back from a sub-page to the spine. Returns false with nothing open, so the caller can run
     *  the host's own back action instead. */
    fun back(): Boolean {
        if (open == null) return false
        open = null
        return true
    }

    /** Forget the depth entirely, so the next presentation lands on the spine. */
    fun reset() {
        // Also drops a pending detour, unlike back, which leaves resumeAt alone.
        open = null
        resumeAt = null
    }
}
