package com.calrolia.tv.library.admin

/**
 * The words the folder scan group prints: every screen line is decided here
 * once. None of them carry a warning - looking through your media files is
 * ordinary upkeep.
 */
internal object ScanCopy {
    /** The group's heading. */
    const val GROUP = "Your folders"

    /** The row's own label. */
    const val ROW =
        "Look through my folders now"

    /** The row's explainer, shown as a second line. */
    const val ROW_HINT =
        "Finds anything you added since the last look"

    /** Shown while the request is in flight. */
    const val WORKING_ROW = "Looking through your folders..."

    /** The scan finished. */
    const val DONE_LINE =
        "Done. Your libraries are up to date."

    /**
     * A running task's progress line, shown only when the server actually
     * said what it had seen. [itemsSeen] zero or less has said nothing yet.
     */
    fun seenLine(itemsSeen: Int?): String? =
        itemsSeen?.takeIf { it > 0 }?.let { "Looked at ${count(it)} files so far" }

    /** The server accepted the request; new things show up once it has finished. */
    const val ASKED_LINE =
        "Asked your server to look. New things appear once it has finished."

    /** The request never reached the server. */
    const val UNREACHABLE_LINE = "Calrolia could not reach your server, so nothing was started."

    /** The server refused without a sentence of its own. */
    const val REFUSED_LINE = "Your server would not look through your folders just now."

    /** A plain human sentence from the server when it offered one, otherwise a house line of our own. */
    fun failedLine(serverSentence: String?): String =
        serverSentence?.trim()?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercaseChar() }
            ?: "Your server would not look through your folders just now."

    /**
     * A whole count with thousands separators. Negative values are returned
     * as they are.
     */
    fun count(value: Int): String {
        // Negatives skip grouping, so -1234 stays "-1234" rather than putting a comma next to the
        // sign.
        if (value < 0) return value.toString()
        val digits = value.toString()
        val out = StringBuilder()
        for ((i, c) in digits.withIndex()) {
            // A comma goes before a digit when the number of digits from it to the end is a
            // multiple of three. 1234567 gets commas before index 1 (6 left) and index 4 (3 left),
            // giving "1,234,567".
            if (i > 0 && (digits.length - i) % 3 == 0) out.append(',')
            out.append(c)
        }
        return out.toString()
    }
}
