/*
 * Builds the closing summary for a newly set up server, naming it and how many libraries were
 * created.
 */
package com.calrolia.tv.setup

/**
 * Copy for the new-server screen.
 */
private object NewServerCopy {

    fun doneSummary(name: String, created: Int): String {
        // Only a count of exactly 1 takes the singular; 0 gives "0 libraries" and 3 gives "3
        // libraries".
        val libraries = if (created == 1) "1 library" else "$created libraries"
        return "$name is up with $libraries. You watch from the wall, same as this box - Settings is only for fixing things. One thing on Plex: a folder that was ALREADY a Plex library stays one, so its posters come from sources we never asked for; a folder Plex only offered us instead got posters from TMDB."
    }
}
