package com.calrolia.tv.setup

import java.util.Locale

/**
 * The reporter beside [LibraryTyping]'s planner. It writes every sentence the
 * wizard shows about what became of a folder - why a library got its type, and
 * why a folder was left alone - so the answer to "what did you decide, and why"
 * is one place instead of a string inside whichever branch made the decision.
 *
 * It reads no file and sees no second folder: every sentence is built from the
 * one [SetupFolder] it is given and what [LibraryTyping] already decided about it.
 */
object LibraryTypingCopy {

    /** Why a folder with no recognised media was left alone. */
    fun noMedia(folder: SetupFolder): String =
        if (folder.sampled == 0) {
            "\"${folder.name}\" has no files in it, so Calrolia left it alone rather than adding an empty library. Put some films or music in it and run setup again."
        } else {
            "Calrolia did not recognise any films, shows, music, books, or photos in \"${folder.name}\" (it looked at ${folder.sampled} file name(s)), so it left the folder alone rather than guessing what kind of library it should be."
        }

    /** Why a folder that already belongs to a library was left alone. */
    fun alreadyCovered(folderName: String, library: String): String =
        "\"$folderName\" is already part of your \"$library\" library, so Calrolia left it alone."

    /**
     * Why the library got its type, from the counts in the folder's sample. No
     * percentage is in it: the sample may have been cut short.
     */
    fun evidence(
        folder: SetupFolder,
        content: MediaContentClass,
        hint: LibraryTyping.NameHint,
        type: LibraryTyping.LibraryKind,
    ): String {
        // Only non-zero counts are listed. Example: 12 video and 3 audio give "12 video, 3 audio".
        // All zero gives "no media".
        val counted = buildList {
            if (folder.videoFiles > 0) add("${folder.videoFiles} video")
            if (folder.audioFiles > 0) add("${folder.audioFiles} audio")
            if (folder.bookFiles > 0) add("${folder.bookFiles} book")
            if (folder.photoFiles > 0) add("${folder.photoFiles} photo")
        }.joinToString(", ").ifEmpty { "no media" }
        // Artwork is reported but left out of the media counts above.
        val artwork = if (folder.artworkFiles > 0) {
            " (plus ${folder.artworkFiles} artwork image(s), which do not count as media)"
        } else {
            ""
        }
        val head = "$counted file(s) in the sample$artwork, so this folder is ${content.name.lowercase(Locale.ROOT)}"
        // The first matching branch wins. The season-folder branch must stay ahead of the plain
        // NONE branch, or it is never reached.
        val tail = when {
            // Only a MUSIC hint gets this tail. A MUSIC_VIDEOS hint already agrees with the files.
            content == MediaContentClass.VIDEO && hint == LibraryTyping.NameHint.MUSIC &&
                type == LibraryTyping.LibraryKind.MUSICVIDEOS ->
                "; the name says music but the files are video, which is a concert and music-video library rather than an album shelf"

            hint == LibraryTyping.NameHint.NONE && folder.hasSeasonFolders &&
                type == LibraryTyping.LibraryKind.TVSHOWS ->
                "; the name says nothing, but it holds season folders"

            hint == LibraryTyping.NameHint.NONE ->
                "; the name says nothing, so it gets the type that fetches nothing from the internet"

            else -> ""
        }
        // The count is given without a percentage because the sample may be cut short.
        val sample = if (folder.truncated) {
            " Calrolia stopped counting at ${folder.sampled} file names - it does not need to see them all to know what kind of folder this is."
        } else {
            ""
        }
        // Tail starts with "; " and the sample note with a space, so the result is one sentence, a
        // period, then the optional note.
        return "$head$tail.$sample"
    }

    /** The card-front name of a library type. */
    fun kindLabel(type: LibraryTyping.LibraryKind): String = when (type) {
        // Card labels are separate from canonicalName. MOVIES shows "Films" here but names its
        // library "Movies".
        LibraryTyping.LibraryKind.MOVIES -> "Films"
        LibraryTyping.LibraryKind.TVSHOWS -> "Shows"
        LibraryTyping.LibraryKind.MUSIC -> "Music"
        LibraryTyping.LibraryKind.MUSICVIDEOS -> "Concerts and music videos"
        LibraryTyping.LibraryKind.HOMEVIDEOS -> "Home videos and photos"
        LibraryTyping.LibraryKind.BOOKS -> "Books"
        LibraryTyping.LibraryKind.BOXSETS -> "Collections"
        LibraryTyping.LibraryKind.MIXED -> "Mixed"
    }
}
