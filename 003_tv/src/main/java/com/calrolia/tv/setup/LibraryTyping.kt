package com.calrolia.tv.setup

import java.util.Locale

/**
 * What kind of library do these folders become?
 *
 * [plan] reads [SetupFolder]s and returns the libraries to create and which
 * folders can be a library at all. It composes no prose itself; the sentences
 * come from [LibraryTypingCopy], given what the plan already decided.
 *
 * Evidence before title. What the files are decides the family of library;
 * the folder name only chooses within that family.
 */
object LibraryTyping {

    const val VIDEO_POPULATION_FLOOR: Int = 3
    const val VIDEO_POPULATION_SHARE: Int = 4

    // Longest phrase first, so "music videos" is matched before "music".
    private val HINTS: List<Pair<String, NameHint>> = listOf(
        "music videos" to NameHint.MUSIC_VIDEOS,
        "musicvideos" to NameHint.MUSIC_VIDEOS,
        "music video" to NameHint.MUSIC_VIDEOS,
        "concerts" to NameHint.MUSIC_VIDEOS,
        "concert" to NameHint.MUSIC_VIDEOS,
        "live shows" to NameHint.MUSIC_VIDEOS,
        "home movies" to NameHint.HOME,
        "home videos" to NameHint.HOME,
        "home video" to NameHint.HOME,
        "family videos" to NameHint.HOME,
        "personal" to NameHint.HOME,
        "camcorder" to NameHint.HOME,
        "photos" to NameHint.HOME,
        "pictures" to NameHint.HOME,
        "audiobooks" to NameHint.AUDIOBOOKS,
        "audio books" to NameHint.AUDIOBOOKS,
        "audiobook" to NameHint.AUDIOBOOKS,
        "tv shows" to NameHint.TV,
        "tvshows" to NameHint.TV,
        "tv series" to NameHint.TV,
        "television" to NameHint.TV,
        "series" to NameHint.TV,
        "shows" to NameHint.TV,
        "anime" to NameHint.TV,
        "cartoons" to NameHint.TV,
        "tv" to NameHint.TV,
        "movies" to NameHint.MOVIES,
        "movie" to NameHint.MOVIES,
        "films" to NameHint.MOVIES,
        "film" to NameHint.MOVIES,
        "cinema" to NameHint.MOVIES,
        "music" to NameHint.MUSIC,
        "albums" to NameHint.MUSIC,
        "songs" to NameHint.MUSIC,
        "ebooks" to NameHint.BOOKS,
        "e-books" to NameHint.BOOKS,
        "books" to NameHint.BOOKS,
        "comics" to NameHint.BOOKS,
        "manga" to NameHint.BOOKS,
    ).sortedByDescending { it.first.length }

    // ── The lawyer ──────────────────────────────────────────────────────────

    /**
     * Plans a library for every folder that can be one, and refuses the rest:
     * folders that already belong to a library, and folders with no media.
     */
    fun plan(folders: List<SetupFolder>): LibraryProposal {
        val libraries = ArrayList<PlannedLibraryRow>()
        val refusals = ArrayList<PlanRefusalRow>()
        // Names are lowercased with Locale.ROOT, so matching ignores case the same way on every
        // device locale. Every existing library name is claimed before any folder is named, so a
        // later folder's existing library is already in this set while earlier folders are named.
        val taken = LinkedHashSet<String>()
        folders.mapNotNullTo(taken) { f -> f.existingLibrary?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT) }
        for (folder in folders) {
            // A blank or whitespace-only existing library name counts as no library.
            val existing = folder.existingLibrary?.trim()?.takeIf { it.isNotEmpty() }
            if (existing != null) {
                refusals.add(PlanRefusalRow(folder, LibraryTypingCopy.alreadyCovered(folder.name, existing)))
                continue
            }
            val content = folder.dominantClass
            // This check must come before typeFor, which throws on NONE.
            if (content == MediaContentClass.NONE) {
                refusals.add(PlanRefusalRow(folder, LibraryTypingCopy.noMedia(folder)))
                continue
            }
            val hint = nameHintFor(folder.name)
            val type = typeFor(content, hint, folder.hasSeasonFolders)
            // The folder's own name is the fallback if the preferred name is already taken.
            val name = uniqueName(libraryNameFor(folder.name, hint, type), folder.name, taken)
            taken.add(name.lowercase(Locale.ROOT))
            libraries.add(
                PlannedLibraryRow(folder, name, type, LibraryTypingCopy.evidence(folder, content, hint, type))
            )
        }
        return LibraryProposal(libraries, refusals)
    }

    /**
     * The contents pick the family of library; the name hint only chooses within
     * it. Season folders decide for a video folder whose name says nothing.
     */
    fun typeFor(
        content: MediaContentClass,
        hint: NameHint,
        hasSeasonFolders: Boolean = false,
    ): LibraryKind = when (content) {
        // A video folder's name hint only picks among video kinds. Example: "Music" holding video
        // files gives MUSICVIDEOS, never MUSIC.
        MediaContentClass.VIDEO -> when (hint) {
            NameHint.MOVIES -> LibraryKind.MOVIES
            NameHint.TV -> LibraryKind.TVSHOWS
            NameHint.MUSIC, NameHint.MUSIC_VIDEOS -> LibraryKind.MUSICVIDEOS
            // Book, audiobook and home hints cannot make video into books, so they all land on
            // home videos.
            NameHint.BOOKS, NameHint.AUDIOBOOKS, NameHint.HOME -> LibraryKind.HOMEVIDEOS
            NameHint.NONE -> if (hasSeasonFolders) LibraryKind.TVSHOWS else LibraryKind.HOMEVIDEOS
        }
        // Any hint other than books or audiobooks, including TV or movies, gives an audio folder a
        // music library.
        MediaContentClass.AUDIO -> when (hint) {
            NameHint.BOOKS, NameHint.AUDIOBOOKS -> LibraryKind.BOOKS
            else -> LibraryKind.MUSIC
        }
        // The name hint is ignored for books and photos: each has only one possible type.
        MediaContentClass.BOOKS -> LibraryKind.BOOKS
        MediaContentClass.PHOTOS -> LibraryKind.HOMEVIDEOS
        // Throws IllegalStateException. Callers must screen out NONE first, as plan does.
        MediaContentClass.NONE -> error("plan() refuses an empty folder before it ever asks for a type")
    }

    /** A library type, with the word it is known by on the wire. */
    enum class LibraryKind(val wire: String) {
        MOVIES("movies"),
        TVSHOWS("tvshows"),
        MUSIC("music"),
        MUSICVIDEOS("musicvideos"),
        HOMEVIDEOS("homevideos"),
        BOOKS("books"),
        BOXSETS("boxsets"),
        MIXED("mixed");

        companion object {
            /**
             * Returns null for null or unknown words. Surrounding whitespace and case are ignored,
             * so " TVShows " gives TVSHOWS.
             */
            fun fromWire(word: String?): LibraryKind? {
                val w = word?.trim()?.lowercase(Locale.ROOT) ?: return null
                return entries.firstOrNull { it.wire == w }
            }
        }
    }

    /** What a folder's name suggests, before its contents are consulted. */
    enum class NameHint {
        MOVIES,
        TV,
        MUSIC,
        MUSIC_VIDEOS,
        BOOKS,
        AUDIOBOOKS,
        HOME,
        NONE;

        val impliedType: LibraryKind?
            get() = when (this) {
                MOVIES -> LibraryKind.MOVIES
                TV -> LibraryKind.TVSHOWS
                MUSIC -> LibraryKind.MUSIC
                MUSIC_VIDEOS -> LibraryKind.MUSICVIDEOS
                BOOKS, AUDIOBOOKS -> LibraryKind.BOOKS
                HOME -> LibraryKind.HOMEVIDEOS
                NONE -> null
            }
    }

    fun libraryNameFor(
        folderName: String,
        hint: NameHint,
        type: LibraryKind,
    ): String {
        // Example: the folder "Music" holds video files, so its type is MUSICVIDEOS and the
        // library is named "Music Videos". The folder "Kids Movies" holds video files, so it stays
        // "Kids Movies". A NONE hint always keeps the folder name.
        val suggested = hint.impliedType
        // A suggestion that agrees with the contents is a name, not a suggestion
        // acted upon - so it is welcome. One that does not is a folder speaking
        // over what its files showed, and the library gets the canonical name for
        // what it now holds instead.
        return if (suggested != null && suggested != type) canonicalName(type) else folderName
    }

    /**
     * The name a library of this type is given when the folder's is not trusted.
     */
    fun canonicalName(type: LibraryKind): String = when (type) {
        LibraryKind.MOVIES -> "Movies"
        LibraryKind.TVSHOWS -> "Shows"
        LibraryKind.MUSIC -> "Music"
        LibraryKind.MUSICVIDEOS -> "Music Videos"
        LibraryKind.HOMEVIDEOS -> "Home Videos"
        LibraryKind.BOOKS -> "Books"
        LibraryKind.BOXSETS -> "Collections"
        LibraryKind.MIXED -> "Media"
    }

    /**
     * The types a folder may become, in the order they are offered.
     *
     * Always the proposed one first.
     */
    fun choicesFor(content: MediaContentClass, proposed: LibraryKind): List<LibraryKind> {
        // An empty folder has nothing to choose from beyond the proposal.
        val menu = when (content) {
            MediaContentClass.VIDEO -> listOf(
                LibraryKind.MOVIES,
                LibraryKind.TVSHOWS,
                LibraryKind.MUSICVIDEOS,
                LibraryKind.HOMEVIDEOS,
            )
            MediaContentClass.AUDIO -> listOf(LibraryKind.MUSIC, LibraryKind.BOOKS)
            MediaContentClass.BOOKS -> listOf(LibraryKind.BOOKS)
            MediaContentClass.PHOTOS -> listOf(LibraryKind.HOMEVIDEOS)
            MediaContentClass.NONE -> emptyList()
        }
        // distinct() keeps first occurrences, so the proposal stays first and is listed once.
        // Example: VIDEO with HOMEVIDEOS proposed gives HOMEVIDEOS, MOVIES, TVSHOWS, MUSICVIDEOS.
        // A proposal outside the menu is still offered.
        return (listOf(proposed) + menu).distinct()
    }

    /**
     * [preferred] if no library has it yet (case-insensitively), else the folder's
     * own name, else [preferred] numbered from 2 upwards.
     */
    fun uniqueName(preferred: String, folderName: String, taken: Set<String>): String {
        // Example: "Music Videos" is taken but the folder name "Music" is free, so the result is
        // "Music". If both are taken, the result is "Music Videos 2", then "Music Videos 3", and
        // so on. The loop ends because taken is finite. The returned name keeps its original case.
        if (preferred.lowercase(Locale.ROOT) !in taken) return preferred
        if (folderName.lowercase(Locale.ROOT) !in taken) return folderName
        var n = 2
        while (true) {
            if ("$preferred $n".lowercase(Locale.ROOT) !in taken) return "$preferred $n"
            n++
        }
    }

    // ── What counts as a name ───────────────────────────────────────────────

    /**
     * The hint a folder name gives: lowercased, '_' and '-' read as spaces, runs of
     * whitespace collapsed, then the longest known phrase it contains.
     */
    fun nameHintFor(folderName: String): NameHint {
        // Example: "TV_Shows-2020" becomes "tv shows 2020".
        val n = folderName.lowercase(Locale.ROOT)
            .replace('_', ' ')
            .replace('-', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        // Matching is by substring, not whole word, so a short phrase such as "tv" matches inside
        // a longer word. The sort is stable, so among phrases of equal length the one listed first
        // wins.
        return HINTS.firstOrNull { (needle, _) -> n.contains(needle) }?.second ?: NameHint.NONE
    }

    /** The type the name alone would give, with Movies when the name says nothing. */
    fun naiveTypeForNameOnly(folderName: String): LibraryKind =
        nameHintFor(folderName).impliedType ?: LibraryKind.MOVIES
}
