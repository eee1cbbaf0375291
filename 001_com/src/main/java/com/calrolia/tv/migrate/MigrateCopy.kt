/*
 * Holds the migration screens' fixed user-facing text, plus two builders that put a source name
 * into the title and settings heading.
 */
package com.calrolia.tv.migrate

object MigrateCopy {
    const val DEFAULT_TITLE = "Coming from Plex?"

    const val ANOTHER_SOURCE = "another server"

    /**
     * For example, title("Plex") equals DEFAULT_TITLE, while settingsHeading("Plex") gives the
     * same words without the question mark.
     */
    fun title(sourceName: String): String = "Coming from $sourceName?"

    fun settingsHeading(sourceName: String): String = "Coming from $sourceName"

    const val WHERE_FROM = "Where are you moving from?"

    const val SETTINGS_ROW = "Bring your watch history across"
    const val SETTINGS_ROW_HINT = "Shows you exactly what would move before anything is written"

    const val BACK = "Back"
}
