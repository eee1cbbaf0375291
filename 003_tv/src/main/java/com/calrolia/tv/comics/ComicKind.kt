package com.calrolia.tv.comics

/** The comic formats the backend recognises. */
enum class ComicKind {
    /** CBZ — a ZIP archive of pages. */
    CBZ,

    /** PDF — a PDF document. */
    PDF,

    /** CBR — a RAR archive of pages. */
    CBR
}
