package com.calrolia.tv.player

/**
 * Callbacks the Now-Playing dashboard invokes for its controls, so the
 * dashboard itself holds no player and can be tested with fakes.
 */
class NowPlayingActions(
    val onPlayPause: () -> Unit,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onToggleShuffle: () -> Unit,
    val onCycleRepeat: () -> Unit,
    val onStop: () -> Unit,
    val onBack: () -> Unit,
)
