package com.calrolia.tv.audiobook

/**
 * The words a listener meets on the screen. Kept as plain functions with no Android types so they
 * are unit-testable: an audiobook's resume names its part (`namesAPart`) and says where in it
 * ("part 1, 1:03:20"), and a resume that doesn't name a part is just a time.
 */
object AudiobookCopy {

    /**
     * The label for the resume action. Names the part when [AudiobookResume.namesAPart] is set and adds
     * the position when there is one; with neither it is a bare "Resume".
     */
    fun resumeLabel(resume: AudiobookResume): String {
        val part = if (resume.namesAPart) "part ${resume.part.number}" else null
        // A zero or negative position adds no time, so the label never reads "0:00".
        val time = if (resume.positionMs > 0) clock(resume.positionMs) else null
        val body = listOfNotNull(part, time).joinToString(", ")
        // With neither a part nor a time the list is empty and joins to "", so the label falls
        // back to a bare "Resume".
        return if (body.isEmpty()) "Resume" else "Resume - $body"
    }

    /** The label for starting the audiobook again, beside [resumeLabel]. */
    const val START_OVER = "Start over"

    /** The label for playing from the beginning. */
    const val PLAY = "Play"

    /**
     * A part's position as a clock: `h:mm:ss` once an hour is reached, `m:ss` under it, the way a player
     * scrubber reads. Floors and never goes negative.
     */
    fun clock(ms: Long): String {
        // Integer division floors, and negative input clamps to 0: 3_800_000 ms is 3800 s, which
        // gives 1 h, 3 min, 20 s and reads "1:03:20".
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        // Hours are not padded but minutes are; 59_999 ms reads "0:59".
        return if (hours > 0) "$hours:${minutes.twoDigits()}:${seconds.twoDigits()}"
        else "$minutes:${seconds.twoDigits()}"
    }

    private fun Long.twoDigits(): String = toString().padStart(2, '0')
}
