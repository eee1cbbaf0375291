package com.calrolia.tv.photos

import androidx.compose.ui.input.key.Key

/**
 * The pure transition function of the photo viewer's state machine: each method maps a state
 * (and an input) to the next state, so the matrix can be walked in a test with no compose host.
 *
 * The slideshow is a mode you are **in**, not a screen you are on, and BACK stops it before it
 * ever leaves the photo.
 */
object PhotoViewerMachine {

    /**
     * startIndex is clamped, so 50 in a reel of 42 starts at 41 and -3 starts at 0.
     */
    fun start(startIndex: Int, count: Int, mode: PhotoViewerMode = PhotoViewerMode.PHOTO): PhotoViewerState {
        // An empty reel stays at zero.
        val at = if (count <= 0) 0 else startIndex.coerceIn(0, count - 1)
        // index and selected start equal, so the grid's cursor begins on the shown photo.
        return PhotoViewerState(index = at, selected = at, mode = mode)
    }

    /**
     * Starts the slideshow in photo mode with a fresh plan, unless [PhotoSlideshow.canRun] refuses
     * this many photos.
     */
    fun startShow(state: PhotoViewerState, count: Int, order: SlideshowOrder, seed: Long): PhotoViewerState {
        // A refused count returns the state untouched, including its mode and any existing plan.
        if (!PhotoSlideshow.canRun(count)) return state
        return state.copy(
            mode = PhotoViewerMode.PHOTO,
            running = true,
            plan = SlideshowPlan.of(order, count, state.index, seed),
        )
    }

    fun stopShow(state: PhotoViewerState): PhotoViewerState =
        if (!state.running && state.plan == null) {
            state
        } else {
            state.copy(running = false, plan = null)
        }

    /** [target] is a position in the **whole** reel, as the grid's cursor is. */
    fun open(state: PhotoViewerState, target: Int, count: Int): PhotoViewerState {
        if (count <= 0) return state
        val at = target.coerceIn(0, count - 1)
        return state.copy(
            index = at,
            selected = at,
            mode = PhotoViewerMode.PHOTO,
            running = false,
            forward = at >= state.index,
            plan = null,
        )
    }

    /**
     * The auto-advance. Walks the [SlideshowPlan] when one exists; otherwise it is
     * [PhotoSlideshow.advance]. Nothing happens unless a show is running and can run.
     */
    fun onTick(state: PhotoViewerState, count: Int): PhotoViewerState {
        // A running state whose count is refused stays running but does not move.
        if (!state.running || !PhotoSlideshow.canRun(count)) return state
        val next = state.plan?.after(state.index) ?: PhotoSlideshow.advance(state.index, count)
        // Ticks always mark motion as forward, even when the plan or advance wraps around.
        return state.copy(index = next, selected = next, forward = true)
    }

    fun onKey(state: PhotoViewerState, key: Key, count: Int, columns: Int): PhotoViewerStep {
        if (count <= 0) {
            // An empty reel can only be left.
            return when (PhotoViewerKeys.photoCommand(key)) {
                PhotoViewerKeys.PhotoCommand.BACK -> PhotoViewerStep(state, consumed = true, exit = true)
                else -> PhotoViewerStep(state, consumed = false)
            }
        }
        return when (state.mode) {
            PhotoViewerMode.PHOTO -> onPhotoKey(state, key, count)
            PhotoViewerMode.INDEX -> onIndexKey(state, key, count, columns)
        }
    }

    private fun onPhotoKey(state: PhotoViewerState, key: Key, count: Int): PhotoViewerStep =
        onPhotoCommand(state, PhotoViewerKeys.photoCommand(key), count)

    /** The command boundary used by both hardware keys and [PhotoViewerCommands]. */
    fun onPhotoCommand(
        state: PhotoViewerState,
        command: PhotoViewerKeys.PhotoCommand,
        count: Int,
    ): PhotoViewerStep {
        fun step(delta: Int, forward: Boolean): PhotoViewerStep {
            // Only one-step motion follows a shuffled cycle. Home/End jump numerically through the
            // whole reel, rather than consuming the intermediate entries in between.
            val plan = state.plan
            val singleStep = delta == 1 || delta == -1
            // A plan is followed only while running; otherwise the step is numeric.
            if (plan != null && state.running && singleStep) {
                val to =
                    if (delta > 0) {
                        plan.after(state.index)
                    } else {
                        plan.before(state.index)
                    }
                return PhotoViewerStep(
                    state.copy(index = to, selected = to, forward = forward),
                    consumed = true,
                )
            }

            val at = PhotoReel.stepTo(state.index, delta, count)
            return PhotoViewerStep(
                state.copy(index = at, selected = at, forward = forward),
                consumed = true,
            )
        }

        // Manual steps keep running as it is, so a show continues after NEXT or PREVIOUS.
        return when (command) {
            // BACK stops a running show first; only when stopped does it leave the viewer.
            PhotoViewerKeys.PhotoCommand.BACK ->
                if (state.running) {
                    PhotoViewerStep(stopShow(state), consumed = true)
                } else {
                    PhotoViewerStep(state, consumed = true, exit = true)
                }
            PhotoViewerKeys.PhotoCommand.NEXT -> step(delta = 1, forward = true)
            PhotoViewerKeys.PhotoCommand.PREVIOUS -> step(delta = -1, forward = false)
            PhotoViewerKeys.PhotoCommand.FIRST -> step(delta = -count, forward = false)
            PhotoViewerKeys.PhotoCommand.LAST -> step(delta = count, forward = true)
            // The grid's cursor starts on the photo that was showing.
            PhotoViewerKeys.PhotoCommand.INDEX ->
                PhotoViewerStep(
                    stopShow(state).copy(
                        selected = state.index,
                        mode = PhotoViewerMode.INDEX,
                    ),
                    consumed = true,
                )
            PhotoViewerKeys.PhotoCommand.SLIDESHOW ->
                if (state.running) {
                    PhotoViewerStep(stopShow(state), consumed = true)
                } else {
                    // This sets running without building a plan, so ticks use
                    // PhotoSlideshow.advance and steps are numeric until startShow supplies one.
                    PhotoViewerStep(state.copy(running = true), consumed = true)
                }
            // CHROME is consumed but leaves the state unchanged.
            PhotoViewerKeys.PhotoCommand.CHROME -> PhotoViewerStep(state, consumed = true)
            // Reporting NONE as not consumed leaves the key to the host.
            PhotoViewerKeys.PhotoCommand.NONE -> PhotoViewerStep(state, consumed = false)
        }
    }

    private fun onIndexKey(state: PhotoViewerState, key: Key, count: Int, columns: Int): PhotoViewerStep {
        // Movement is tried first, so arrow and paging keys never reach indexCommand. Only
        // selected moves; the shown photo changes on OPEN.
        PhotoViewerKeys.indexStep(key, columns)?.let { delta ->
            return PhotoViewerStep(
                state.copy(selected = PhotoReel.stepTo(state.selected, delta, count)),
                consumed = true,
            )
        }
        return when (PhotoViewerKeys.indexCommand(key)) {
            // Opening stops any show and clears its plan, so a show never resumes from the grid.
            PhotoViewerKeys.IndexCommand.OPEN ->
                PhotoViewerStep(open(state, state.selected, count), consumed = true)
            // BACK from the index exits the viewer.
            PhotoViewerKeys.IndexCommand.BACK ->
                PhotoViewerStep(state, consumed = true, exit = true)
            PhotoViewerKeys.IndexCommand.NONE -> PhotoViewerStep(state, consumed = false)
        }
    }
}
