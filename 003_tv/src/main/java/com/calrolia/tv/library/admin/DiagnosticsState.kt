package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.SetupFolderTally

/**
 * The Developer screen's diagnostics state: server identity, the status, memory and tally
 * readouts, and the library list. Each readout starts as "Not asked yet".
 */
data class DiagnosticsState(
    val reachable: Boolean = false,
    val serverLabel: String? = null,
    val serverVersion: String? = null,
    val status: Readout<ServerStatusReadout> = Readout.Unreachable("Not asked yet"),
    val memory: Readout<MemoryReadout> = Readout.Unreachable("Not asked yet"),
    val tally: Readout<SetupFolderTally> = Readout.Unreachable("Not asked yet"),
    val libraries: List<AdminLibrary> = emptyList(),
    val claimLine: String? = null,
    val loading: Boolean = true,
)
