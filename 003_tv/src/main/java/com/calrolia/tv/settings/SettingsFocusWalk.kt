package com.calrolia.tv.settings

/** Focus walking for the settings page - which stop a key press lands on next.
 *
 * On the remote every stop is focusable; on the pointer shell only controls are,
 * and the walk wraps around at either end. */
object SettingsFocusWalk {

    /** Whether [stop] can take focus in [shell]. */
    fun focusable(stop: SettingsStop, shell: SettingsShell): Boolean = when (shell) {
        SettingsShell.REMOTE -> true
        // On the pointer shell only CONTROL stops take focus, so a page with no controls has no
        // initial stop.
        SettingsShell.POINTER -> stop == SettingsStop.CONTROL
    }

    /** Only the pointer shell wraps past the ends of the page. */
    fun wraps(shell: SettingsShell): Boolean = shell == SettingsShell.POINTER

    /** The first focusable stop from the top, or null on a page with nothing focusable. */
    fun initialStop(page: List<SettingsStop>, shell: SettingsShell): Int? =
        page.indices.firstOrNull { focusable(page[it], shell) }

    /** The last focusable stop, or null on a page with nothing focusable. */
    fun lastStop(page: List<SettingsStop>, shell: SettingsShell): Int? =
        page.indices.lastOrNull { focusable(page[it], shell) }

    /** The stop a step from [from] lands on, or null when there is none: [from] is off
     *  the page or not focusable, or the walk hits an end and the shell does not wrap.
     *  When it wraps, walking down lands on [initialStop] and walking up on [lastStop],
     *  unless that is [from] itself. */
    fun nextStop(page: List<SettingsStop>, from: Int, down: Boolean, shell: SettingsShell): Int? {
        // A start that is off the page or cannot take focus gives null instead of walking from a
        // position focus could never hold.
        if (from !in page.indices || !focusable(page[from], shell)) return null
        // Both ranges leave out from itself, so at either end the range is empty and the walk
        // falls through to the wrap check.
        val onward = if (down) (from + 1 until page.size) else (from - 1 downTo 0)
        val found = onward.firstOrNull { focusable(page[it], shell) }
        if (found != null) return found
        if (!wraps(shell)) return null
        val wrapped = if (down) initialStop(page, shell) else lastStop(page, shell)
        // With one focusable stop, the wrap lands on from itself and returns null. For example, if
        // only index 1 is a control, walking down scans index 2, wraps to index 1 and gets null.
        return wrapped?.takeIf { it != from }
    }
}
