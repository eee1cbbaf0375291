package com.calrolia.tv.settings

/** Settings hub information architecture as data, in one place. The page roster, its titles and
 *  hints, and the numbers that bound the hub's size and depth all live here, so the rules and the
 *  data cannot drift apart.
 *
 *  Pure Kotlin, no Android or Compose types: the settings graph code feeds it whatever it actually
 *  renders, so the limits are checked against reality rather than against a hand-copied duplicate. */
object SettingsIa {

    /** Every settings page, in the order the top level lays them out. */
    val TOP_LEVEL = listOf(
        SettingsPage.YOUR_SERVER,
        SettingsPage.AWAY_FROM_HOME,
        SettingsPage.PLAYBACK,
        SettingsPage.DOWNLOADS,
        SettingsPage.LIBRARY_AND_MENU,
        SettingsPage.CALROLIA_ACCOUNT,
        SettingsPage.SERVER_ADMINISTRATION,
        SettingsPage.THIS_DEVICE,
    )

    /** Pages that are only shown when the profile [visiblePages] is asked for is the owner. */
    val OWNER_ONLY = setOf(SettingsPage.SERVER_ADMINISTRATION)

    /** The top level never holds more cards than this. */
    const val MAX_TOP_LEVEL_ROWS = 8

    /** Upper bound on the stops needed to reach any setting. */
    const val MAX_STOPS_TO_ANY_SETTING = 10

    /** Stops spent on the top level's own chrome before the first card. */
    const val TOP_LEVEL_CHROME_STOPS = 2

    const val BACK_ROW = "Back"
    const val BACK_HINT = "Back to Settings"

    /** The console's card description, by capability. */
    enum class ConsoleShape(val consoleHint: String) {
        WITH_MEMBERS("Household members, libraries, setting your server up"),
        WITHOUT_MEMBERS("Your libraries, and setting your server up"),
    }

    fun isOwnerOnly(page: SettingsPage): Boolean = page in OWNER_ONLY

    /**
     * There is no else branch, so adding a SettingsPage constant fails to compile until it has a
     * title here and a hint below.
     */
    fun title(page: SettingsPage): String = when (page) {
        SettingsPage.YOUR_SERVER -> "Your server"
        SettingsPage.AWAY_FROM_HOME -> "Watch from anywhere"
        SettingsPage.PLAYBACK -> "Playback"
        SettingsPage.DOWNLOADS -> "Downloads"
        SettingsPage.LIBRARY_AND_MENU -> "Library & menu"
        SettingsPage.CALROLIA_ACCOUNT -> "Calrolia account"
        SettingsPage.SERVER_ADMINISTRATION -> "Server administration"
        SettingsPage.THIS_DEVICE -> "This device & about"
    }

    fun hint(
        page: SettingsPage,
        shape: ConsoleShape = ConsoleShape.WITH_MEMBERS,
    ): String = when (page) {
        SettingsPage.YOUR_SERVER -> "Who you are signed in as, your password, change server"
        SettingsPage.AWAY_FROM_HOME -> "Watching away from home, and which libraries travel"
        SettingsPage.PLAYBACK -> "Auto-play, skip intro, audio language, subtitles"
        SettingsPage.DOWNLOADS -> "Copies kept on this device"
        SettingsPage.LIBRARY_AND_MENU -> "How the library looks, extra menu rows, purchases, requests"
        SettingsPage.CALROLIA_ACCOUNT -> "Your unlock, your signed-in devices, sign out"
        // This is the only hint that depends on shape; callers that pass no shape get the
        // household-members wording.
        SettingsPage.SERVER_ADMINISTRATION -> shape.consoleHint
        SettingsPage.THIS_DEVICE -> "Device name, version, licences, reset"
    }

    /** The cards this viewer is allowed to see, with pages that hold no settings left out before any
     *  number is computed or any card drawn. */
    fun visiblePages(
        hasContent: Set<SettingsPage>,
        isOwner: Boolean,
    ): List<SettingsPage> = TOP_LEVEL.filter { it in hasContent && (isOwner || !isOwnerOnly(it)) }

    /** Stops needed to reach [page] from the top of the hub, built from the top level the viewer
     *  actually has: [TOP_LEVEL_CHROME_STOPS], then one per card up to and including the page's own.
     *  -1 when they cannot see the page at all. */
    fun stopsToPage(page: SettingsPage, visible: List<SettingsPage>): Int {
        // indexOf gives -1 for a page not in the list, and that case is passed on as the
        // unreachable marker.
        val position = visible.indexOf(page)
        // The index is within the filtered list, so hidden pages add no stops: the third visible
        // card, at index 2, costs 2 chrome + 2 + 1 = 5.
        return if (position < 0) -1 else TOP_LEVEL_CHROME_STOPS + position + 1
    }
}
