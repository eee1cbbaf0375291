package com.calrolia.tv.settings

/**
 * The focus walk over the Settings page's stops: which stops take focus in each shell, and where
 * Up and Down land from a given stop.
 */
public object SettingsFocusWalk {

    /** Whether a stop takes focus in this shell. */
    public fun focusable(stop: SettingsStop, shell: SettingsShell): Boolean = when (shell) {
        // Both shells let only CONTROL stops take focus, so the walks differ only in whether they
        // wrap.
        SettingsShell.REMOTE -> stop == SettingsStop.CONTROL
        SettingsShell.POINTER -> stop == SettingsStop.CONTROL
    }

    /** Focus wraps only in the pointer shell; on the remote it stops at the ends. */
    public fun wraps(shell: SettingsShell): Boolean = shell == SettingsShell.POINTER

    /** First focusable stop (the landing), or null when the design has none. */
    public fun initialStop(page: List<SettingsStop>, shell: SettingsShell): Int? =
        page.indices.firstOrNull { focusable(page[it], shell) }

    /** Last focusable stop - wrapping UP from the top lands here. */
    public fun lastStop(page: List<SettingsStop>, shell: SettingsShell): Int? =
        page.indices.lastOrNull { focusable(page[it], shell) }

    /**
     * The stop DOWN reaches from [from], or null at the bottom of an unwrapping page or when [from]
     * is not a focusable stop. [down] false walks UP with the mirrored returns.
     */
    public fun nextStop(page: List<SettingsStop>, from: Int, down: Boolean, shell: SettingsShell): Int? {
        // Returns null for an index outside the page or a stop that cannot take focus, so a stale
        // index cannot move focus.
        if (from !in page.indices || !focusable(page[from], shell)) return null
        // The search starts one step past from, so from itself is never returned here.
        val found = if (down) (from + 1 until page.size).firstOrNull { focusable(page[it], shell) }
            else (from - 1 downTo 0).firstOrNull { focusable(page[it], shell) }
        if (found != null) return found
        // On the remote, walking past either end gives null and focus stays where it is.
        if (!wraps(shell)) return null
        // Down past the bottom goes to the first focusable stop, and Up past the top goes to the
        // last one. Example: stops 1 and 3 focusable on a page of 5, Down from 3 gives 1.
        val wrapped = if (down) initialStop(page, shell) else lastStop(page, shell)
        return wrapped?.takeIf { it != from } // only one focusable stop: nowhere to go
    }
}
