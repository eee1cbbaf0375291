package com.calrolia.tv.comics

/**
 * The once-per-open verdict for a comic file. A sealed result so the recognised-but-unreadable
 * states stay DISTINCT from a clean open:
 *
 *  - [Opened]    — readable; [book] is the opened comic.
 *  - [NoReader]  — a [ComicKind] we recognise but cannot open; [kind] says *which* format the user
 *                  hit so the UI can name it.
 *  - [Unreadable]— we recognised a comic but could not open it.
 *  - [NotAComic]— the bytes are not a comic at all.
 */
sealed interface ComicOpen {
    /**
     * A plain class, not a data class, so two Opened results compare by identity.
     */
    class Opened(val book: OpenComic) : ComicOpen
    data class NoReader(val kind: ComicKind, val reason: String) : ComicOpen
    data class Unreadable(val reason: String) : ComicOpen
    /**
     * A single instance that carries no reason.
     */
    data object NotAComic : ComicOpen
}
