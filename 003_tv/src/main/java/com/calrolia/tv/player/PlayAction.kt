package com.calrolia.tv.player

/**
 * How the user asked for a group or folder to be played.
 *
 * @property shuffle play the group in a random order instead.
 * @property includeSubfolders include the whole folder's contents rather than only the loose files
 *   in the folder shown.
 */
data class PlayAction(val shuffle: Boolean = false, val includeSubfolders: Boolean = false) {
    /**
     * Both flags are false, so this equals PlayAction() under data-class equality.
     */
    companion object {
        /** Sequential, no shuffle, no subfolders. */
        val InOrder = PlayAction()
    }
}
