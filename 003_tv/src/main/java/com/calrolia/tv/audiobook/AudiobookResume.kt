package com.calrolia.tv.audiobook

/**
 * Where a listener left off. The resume action is labelled with this, so it can name the part rather
 * than saying a bare "Part 1" that means nothing to a listener.
 */
data class AudiobookResume(
    /** Index into the ordered parts of the part to resume. */
    val partIndex: Int,
    val part: AudiobookPart,
    /** Where to seek within it, 0 to start the part from its beginning. */
    val positionMs: Long,
    val totalParts: Int,
    /**
     * Whether [part]'s number is true to show on screen. False when it isn't: the wording then keeps a
     * time in it but never calls the place a part.
     */
    val partKnown: Boolean = true,
) {
    /** Whether this resume names a part or is just a time. */
    val namesAPart: Boolean get() = partKnown
}
