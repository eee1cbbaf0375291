package com.calrolia.tv.settings

/**
 * The settings top level. Every category is a page you open and return from.
 *
 * Order is the order they appear in the root list.
 */
object SettingsIa {

    /**
     * This order also orders the rows inside each band, because rowsIn filters without re-sorting.
     * A page left out here is never rendered.
     */
    val TOP_LEVEL: List<SettingsPage> = listOf(
        SettingsPage.YOUR_SERVER,
        SettingsPage.PLAYBACK,
        SettingsPage.LIBRARY_AND_MENU,
        SettingsPage.AWAY_FROM_HOME,
        SettingsPage.CALROLIA_ACCOUNT,
        SettingsPage.QUICK_CONNECT,
        SettingsPage.PAIR_A_DEVICE,
        SettingsPage.SERVER_ADMINISTRATION,
        SettingsPage.DOWNLOADS,
        SettingsPage.THIS_DEVICE,
    )

    /** Pages only the server owner can open. */
    val OWNER_ONLY: Set<SettingsPage> = setOf(SettingsPage.SERVER_ADMINISTRATION)

    fun isOwnerOnly(page: SettingsPage): Boolean = page in OWNER_ONLY

    /** Title of a page in the root list. */
    fun title(page: SettingsPage, shell: SettingsShellKind = SettingsShellKind.PC): String = when (page) {
        SettingsPage.YOUR_SERVER -> "Your server"
        SettingsPage.PLAYBACK -> "Playback"
        SettingsPage.LIBRARY_AND_MENU -> "Library & menu"
        SettingsPage.AWAY_FROM_HOME -> "Watch from anywhere"
        SettingsPage.CALROLIA_ACCOUNT -> "Calrolia account"
        SettingsPage.QUICK_CONNECT -> "Quick Connect"
        // Only the phone shell pairs itself; every other shell creates a code for another device.
        SettingsPage.PAIR_A_DEVICE -> if (shell == SettingsShellKind.PHONE) "Pair this phone" else "Pair a device"
        SettingsPage.SERVER_ADMINISTRATION -> "Server settings"
        SettingsPage.DOWNLOADS -> "Downloads"
        SettingsPage.THIS_DEVICE -> "This device & about"
    }

    fun hint(
        page: SettingsPage,
        shape: ConsoleShape = ConsoleShape.WITH_MEMBERS,
        shell: SettingsShellKind = SettingsShellKind.PC,
        awayQuality: Boolean = false,
    ): String = when (page) {
        SettingsPage.YOUR_SERVER -> "Who you are signed in as, your password, change or forget this server"
        // Subtitles appear only on PC; the phone and television shells get the shorter line.
        SettingsPage.PLAYBACK -> if (shell == SettingsShellKind.PC) {
            "Auto-play, skip intro, audio language, subtitles"
        } else {
            "Auto-play, skip intro, audio language"
        }
        SettingsPage.LIBRARY_AND_MENU -> when (shell) {
            SettingsShellKind.TELEVISION -> "How the library looks, extra menu rows, purchases, moving from another server"
            else -> "How the library looks, purchases, moving from another server"
        }
        // The quality clause appears only when the caller says quality can be chosen.
        SettingsPage.AWAY_FROM_HOME -> if (awayQuality) "On or off, quality, and which libraries travel" else "On or off, and which libraries travel"
        SettingsPage.CALROLIA_ACCOUNT -> "Sign in, your unlock, your signed-in devices"
        SettingsPage.QUICK_CONNECT -> "Approve the code another device is showing"
        SettingsPage.PAIR_A_DEVICE -> if (shell == SettingsShellKind.PHONE) {
            "Enter a code from your TV or computer to watch away from home"
        } else {
            "Create a code so another device can watch away from home"
        }
        // The only hint taken from the console shape; with no shape given it promises the
        // household line.
        SettingsPage.SERVER_ADMINISTRATION -> shape.consoleHint
        SettingsPage.DOWNLOADS -> "Copies kept on this device"
        SettingsPage.THIS_DEVICE -> if (shell == SettingsShellKind.PHONE) "Version, legal notices, support" else "Device name, version, legal notices, reset"
    }

    /** What the server settings row promises, depending on who is signed in and on which shell. */
    enum class ConsoleShape(val consoleHint: String) {
        /** The server owner: every job they have. */
        WITH_MEMBERS("Name, discovery, backups, libraries, folders, household, diagnostics"),

        /** The same jobs without the household line. */
        WITHOUT_MEMBERS("Name, discovery, backups, libraries, folders, diagnostics"),

        /** A phone that can still set a server up. */
        PHONE_WITH_SETUP("Setting your server up, and diagnostics"),

        /** A phone that only offers diagnostics. */
        PHONE_DIAGNOSTICS("Diagnostics, and where the other server settings are"),
    }

    /** Pages that have content, with owner-only pages kept for the owner alone. */
    fun visiblePages(hasContent: Set<SettingsPage>, isOwner: Boolean): List<SettingsPage> =
        TOP_LEVEL.filter { it in hasContent && (isOwner || !isOwnerOnly(it)) }

    /**
     * The root list as it is rendered.
     *
     * An owner-only page is shown to a member as a locked row when switching to the owner is offered;
     * pages without content are dropped.
     */
    fun rootRows(
        hasContent: Set<SettingsPage>,
        isOwner: Boolean,
        ownerSwitchOffered: Boolean,
    ): List<SettingsRootRow> = TOP_LEVEL.mapNotNull { page ->
        when {
            // This branch is checked first, so a page a member may open is never shown as locked.
            page in hasContent && (isOwner || !isOwnerOnly(page)) -> SettingsRootRow.Open(page)
            // Members only: the locked row needs no entry in hasContent, and an owner never gets
            // one, so an owner-only page without content is simply dropped for the owner.
            !isOwner && isOwnerOnly(page) && ownerSwitchOffered -> SettingsRootRow.OwnerOnlyForMember(page)
            else -> null
        }
    }

    /**
     * The rows under one band, in list order, so the renderer places a band and the rows beneath it
     * without knowing which pages are on the list.
     */
    fun rowsIn(group: SettingsGroup, rows: List<SettingsRootRow>): List<SettingsRootRow> =
        rows.filter { groupOf(it.page) == group }

    /**
     * No else branch, so a new page will not compile until it joins a band. Bands now hold 3, 2,
     * 2, 1 and 2 rows, within MAX_ROWS_PER_GROUP.
     */
    fun groupOf(page: SettingsPage): SettingsGroup = when (page) {
        SettingsPage.YOUR_SERVER,
        SettingsPage.PLAYBACK,
        SettingsPage.LIBRARY_AND_MENU,
            -> SettingsGroup.YOUR_SERVER
        SettingsPage.AWAY_FROM_HOME,
        SettingsPage.CALROLIA_ACCOUNT,
            -> SettingsGroup.AWAY_FROM_HOME
        SettingsPage.QUICK_CONNECT,
        SettingsPage.PAIR_A_DEVICE,
            -> SettingsGroup.ADD_A_DEVICE
        SettingsPage.SERVER_ADMINISTRATION -> SettingsGroup.OWNER_ONLY
        SettingsPage.DOWNLOADS,
        SettingsPage.THIS_DEVICE,
            -> SettingsGroup.THIS_DEVICE
    }

    /**
     * How many stops from the top of the root list a page sits, or -1 when it is not in [visible].
     */
    fun stopsToPage(page: SettingsPage, visible: List<SettingsPage>): Int {
        val at = visible.indexOf(page)
        // The index is taken in the visible list, so hidden pages add no stops: with no chrome
        // stops, the third visible page is 0 + 2 + 1 = 3 stops away.
        return if (at < 0) -1 else TOP_LEVEL_CHROME_STOPS + at + 1
    }

    const val BACK_ROW = "Back"

    const val BACK_HINT = "Back to Settings"

    /** The depth a setting may rest at from the root row, under any login on any shell. */
    const val MAX_STOPS_TO_ANY_SETTING = 10

    /** Most rows under one band. */
    const val MAX_ROWS_PER_GROUP = 3

    /** Chrome rows above the root list add no stops. */
    const val TOP_LEVEL_CHROME_STOPS = 0
}
