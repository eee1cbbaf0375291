package com.calrolia.tv.offline

/** The non-empty parked sets that can still come back. */
fun List<ParkedSet>.waitingToComeBack(): List<ParkedSet> =
    filter { it.canComeBack && it.count > 0 }

/** The non-empty parked sets that cannot come back. */
fun List<ParkedSet>.strandedHere(): List<ParkedSet> =
    filter { !it.canComeBack && it.count > 0 }

/** One line covering every set waiting to come back, by pooled count and bytes.
 *  Null when nothing waits. */
fun List<ParkedSet>.keptForAnotherServerLine(): String? {
    val waiting = waitingToComeBack()
    if (waiting.isEmpty()) return null
    // Sets from different servers pool into one line, e.g. 3 items/100 bytes plus 2/50 give 5 and
    // 150.
    return keptForAnotherServer(waiting.sumOf { it.count }, waiting.sumOf { it.bytes })
}

/**
 * One sweep prompt covering every stranded set, by pooled count and bytes.
 * Null when nothing is stranded.
 */
fun List<ParkedSet>.strandedSweepAsk(folder: String): String? {
    val waiting = strandedHere()
    // Sets with count 0 were dropped, so they never prompt a sweep.
    if (waiting.isEmpty()) return null
    return parkedSweepAsk(waiting.sumOf { it.count }, waiting.sumOf { it.bytes }, folder)
}
