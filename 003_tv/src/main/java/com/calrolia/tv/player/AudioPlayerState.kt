/*
 * Immutable audio-queue snapshot: a cursor walks a play order of queue indices, with shuffle and
 * repeat settings.
 */
package com.calrolia.tv.player

data class AudioPlayerState(
    val queue: List<AudioTrack> = emptyList(),
    /** Play order as indices into [queue]. */
    val playOrder: List<Int> = emptyList(),
    /** Position within [playOrder]. */
    val cursor: Int = -1,
    val shuffled: Boolean = false,
    val repeat: RepeatMode = RepeatMode.OFF,
    val kind: QueueKind = QueueKind.MUSIC,
) {
    val isEmpty: Boolean get() = queue.isEmpty()
    val current: AudioTrack? get() = queue.getOrNull(currentQueueIndex)
    /**
     * A cursor of -1 or out of range gives -1, which makes current null.
     */
    val currentQueueIndex: Int get() = playOrder.getOrNull(cursor) ?: -1
    /**
     * Repeat ALL keeps next available even at the last position.
     */
    val hasNext: Boolean get() = playOrder.isNotEmpty() && (cursor < playOrder.lastIndex || repeat == RepeatMode.ALL)
    val hasPrevious: Boolean get() = playOrder.isNotEmpty() && (cursor > 0 || repeat == RepeatMode.ALL)
}
