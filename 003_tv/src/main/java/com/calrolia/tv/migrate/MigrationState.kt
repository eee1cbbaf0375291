package com.calrolia.tv.migrate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Everything the migrate screen bridges across its steps.
 */
class MigrationState {
    var stage: MigrateStage by mutableStateOf(MigrateStage.OFFER)
        /**
         * Readable anywhere but changed only from within this module.
         */
        internal set

    /**
     * These three fields are publicly settable, unlike the rest of this state.
     */
    var address by mutableStateOf("")
    var username by mutableStateOf("")
    var secret by mutableStateOf("")

    var error: String? by mutableStateOf(null)
        internal set

    /**
     * Plain fields, not Compose state, so changing them does not recompose the screen.
     */
    internal var source: ImportSource? = null
    internal var plans: List<WatchPlan> = emptyList()

    /** The import code handshake, the server options offered, and the chosen source. */
    var code: ImportCodeHandshake? by mutableStateOf(null)
        internal set
    var options: List<ImportServerOption> by mutableStateOf(emptyList())
        internal set
    var chosenSource: ImportConnector? by mutableStateOf(null)
        internal set

    var preview: MigrationPreview? by mutableStateOf(null)
        internal set
    var progress: MigrationProgress? by mutableStateOf(null)
        internal set
    var report: MigrationOutcomeReport? by mutableStateOf(null)
        internal set

    /** Whether the list of unmatched items is expanded. */
    var unmatchedExpanded by mutableStateOf(false)

    /**
     * Latched when the user taps Done on a finished migration.
     */
    var finished by mutableStateOf(false)
        internal set

    /**
     * Tripped by the user's Cancel; observed between items, so at most one more write can start.
     * Cancelling never rolls a finished item back.
     */
    internal var cancelRequested = false

    /**
     * True only in READING and RUNNING; every other stage counts as not busy.
     */
    val busy: Boolean get() = stage == MigrateStage.READING || stage == MigrateStage.RUNNING
}
