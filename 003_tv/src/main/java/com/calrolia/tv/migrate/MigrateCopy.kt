package com.calrolia.tv.migrate

/**
 * The words on the migrate screen.
 */
object MigrateCopy {

    /** Default heading of the screen. */
    const val DEFAULT_TITLE = "Coming from Plex?"

    /** The heading, named for the server the household is moving from. */
    fun title(sourceName: String): String = "Coming from $sourceName?"

    /** What goes in the blank when we don't know the source. */
    const val ANOTHER_SOURCE = "another server"

    /** Asks which server the household is moving from. */
    const val WHERE_FROM = "Where are you moving from?"
}
