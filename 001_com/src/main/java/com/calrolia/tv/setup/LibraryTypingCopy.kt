/*
 * Turns the counts gathered about a SetupFolder during setup into plain sentences about how the
 * folder was typed. noMedia and alreadyCovered explain folders that got no new library, and
 * evidence explains the type chosen from the sampled file counts, the name hint and the chosen
 * kind. kindLabel gives each library kind its display name, and plural keeps singular and plural
 * nouns right in each message.
 */
package com.calrolia.tv.setup

/**
 * Text describing how setup typed each folder.
 */
object LibraryTypingCopy {

    /**
     * Only n == 1 takes the singular, so 0 reads as "0 file names" and 3 as "3 file names".
     */
    private fun plural(n: Int, one: String, many: String) = if (n == 1) "1 $one" else "$n $many"

    /**
     * Why a folder with no recognised media got no library: either it was empty or none of
     * its sampled file names were recognised.
     */
    fun noMedia(folder: SetupFolder): String = if (folder.sampled == 0)
        "\"${folder.name}\" has no files in it, so Calrolia left it alone rather than adding an" +
            " empty library. Put some films or music in it and run setup again."
    else
        "Calrolia did not recognise any films, shows, music, books, or photos in \"${folder.name}\"" +
            " (it looked at ${plural(folder.sampled, "file name", "file names")}), so it left" +
            " the folder alone rather than guessing what kind of library it should be."

    /**
     * The folder is already part of an existing library, so it is not added again.
     */
    fun alreadyCovered(folderName: String, library: String): String =
        "\"$folderName\" is already part of your \"$library\" library, so Calrolia left it alone."

    /**
     * What the sample showed and why the folder got its type.
     */
    fun evidence(folder: SetupFolder, content: MediaContentClass,
                 hint: LibraryTyping.NameHint, type: LibraryTyping.LibraryKind): String {
        // Only nonzero categories are listed, so 3 video and 1 audio gives "3 video, 1 audio", and
        // all four at zero falls back to "no media".
        val counted = buildList {
            if (folder.videoFiles > 0) add("${folder.videoFiles} video")
            if (folder.audioFiles > 0) add("${folder.audioFiles} audio")
            if (folder.bookFiles > 0) add("${folder.bookFiles} book")
            if (folder.photoFiles > 0) add("${folder.photoFiles} photo")
        }.joinToString(", ").ifEmpty { "no media" }
        // Artwork is mentioned separately and left out of the file total below.
        val aside = if (folder.artworkFiles > 0)
            " (plus ${plural(folder.artworkFiles, "artwork image", "artwork images")}, which do not count as media)"
        else ""
        // The noun is singular only when the four media counts sum to exactly 1; the content class
        // name is lowercased, so VIDEO reads as "video".
        val sentence = "$counted ${if (folder.videoFiles + folder.audioFiles + folder.bookFiles + folder.photoFiles == 1) "file" else "files"} in the sample" +
            "$aside, so this folder is ${content.name.lowercase()}"
        // The first matching branch wins, so the season-folder case must stay above the plain NONE
        // case or that case would swallow it.
        val because = when {
            content == MediaContentClass.VIDEO &&
                hint == LibraryTyping.NameHint.MUSIC &&
                type == LibraryTyping.LibraryKind.MUSICVIDEOS ->
                "; the name says music but the files are video," +
                    " which is a concert and music-video library rather than an album shelf"
            hint == LibraryTyping.NameHint.NONE && folder.hasSeasonFolders &&
                type == LibraryTyping.LibraryKind.TVSHOWS ->
                "; the name says nothing, but it holds season folders"
            hint == LibraryTyping.NameHint.NONE ->
                "; the name says nothing, so it gets the type that fetches nothing from the internet"
            else -> ""
        }
        // Starts with a space because it follows the closing full stop.
        val truncation = if (folder.truncated)
            " Calrolia stopped counting at ${folder.sampled} file names - it does not need to see" +
                " them all to know what kind of folder this is."
        else ""
        // For example: "2 video files in the sample, so this folder is video; the name says
        // nothing, but it holds season folders."
        return sentence + because + "." + truncation
    }

    /** Display name for each library kind. */
    fun kindLabel(type: LibraryTyping.LibraryKind): String = when (type) {
        // The when has no else branch, so a new kind needs its own label here.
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
