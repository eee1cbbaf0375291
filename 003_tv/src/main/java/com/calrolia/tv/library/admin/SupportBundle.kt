package com.calrolia.tv.library.admin

/**
 * Renders a plain-text support report from the diagnostics state.
 *
 * "Could not reach the server" reads differently from "the server is
 * empty", and a number that is not known is written as such.
 */
internal object SupportBundle {

    /** How many lines make a screenful by default. */
    const val SCREEN_BLOCK_LINES = 16

    fun render(state: DiagnosticsState, now: String? = null): String = buildString {
        appendLine("Calrolia server report")
        if (now != null) appendLine("Taken: $now")
        appendLine()

        appendLine("YOUR SERVER")
        line("Answers", if (state.reachable) "Yes" else "No")
        state.serverLabel?.let { line("Called", it) }
        line("Version", state.serverVersion ?: "Not stated")

        val status = state.status
        appendLine()
        appendLine("WHAT IT HAS FOUND")
        // Any readout other than Ok, whatever its kind, is reported as unanswered.
        if (status is Readout.Ok) {
            val readout = status.value
            line("Things found", readout.itemsSeen?.toString() ?: "Not stated")
            line("Looking now", if (readout.scanRunning) "Yes, right now" else "Not right now")
            // Full and unabridged: cutting it down would lose the details it names.
            readout.lastError?.let { line("Last written down", it) }
        } else {
            line("Things found", "Your server did not answer this")
        }

        appendLine()
        appendLine("FOLDERS IT CAN SEE")
        val tally = state.tally.valueOrNull
        if (tally == null) {
            line("Folders", "Your server did not answer this")
        } else {
            tally.mounts.forEach { mount ->
                if (!mount.exists) {
                    line(mount.mount, "Your server cannot see this at all")
                } else {
                    val covered = mount.folders.count { it.existingLibrary != null }
                    line(mount.mount, DiagnosticsCopy.mountTally(mount.folders.size, covered, mount.more))
                    mount.skipped?.let { line("Part of it unread", it) }
                }
            }
            // Folders with no reported count are dropped rather than counted as zero, and the line
            // appears only when the total is above zero.
            val unnamed = tally.mounts.flatMap { it.folders }.mapNotNull { it.unnamedFiles }
            if (unnamed.isNotEmpty() && unnamed.sum() > 0) {
                line("Files not named yet", unnamed.sum().toString())
            }
        }

        appendLine()
        appendLine("WHAT THE LIBRARIES LOOK AT")
        if (state.libraries.isEmpty()) {
            line("Libraries", "None")
        } else {
            state.libraries.forEach { lib ->
                val where = when {
                    // A bought-titles library is described as such even if it also lists folders.
                    lib.purchased -> "bought titles, no folders"
                    lib.roots.isEmpty() -> "no folders yet"
                    else -> null
                }
                val value = if (where != null) {
                    "${lib.kindLabel} - $where"
                } else {
                    "${lib.kindLabel}: ${lib.roots.joinToString(", ")}"
                }
                line(lib.name, value)
            }
        }

        appendLine()
        appendLine("WHAT IT IS HOLDING")
        when (val m = state.memory) {
            is Readout.Ok -> {
                line("In use", bytes(m.value.workingSetBytes))
                // The ceiling is null here, so this says there is no limit instead of "Not
                // stated".
                line("Allowed", if (m.value.ceilingBytes != null) bytes(m.value.ceilingBytes) else "No limit set")
                m.value.threads?.let { line("Doing at once", it.toString()) }
            }
            else -> line("In use", "Your server did not answer this")
        }

        appendLine()
        appendLine("CALROLIA ACCOUNT")
        line("Set up with", state.claimLine ?: "Not stated")
    }

    /** Appends one "label: value" line. */
    private fun StringBuilder.line(label: String, value: String) {
        append(label)
        append(": ")
        appendLine(value)
    }

    /**
     * Breaks a finished report into pieces that fit on one screen.
     *
     * A piece is one of the report's paragraphs rather than a run of the
     * report in order, so a piece on its own still says what it is about.
     */
    fun screenBlocks(
        report: String,
        maxLines: Int = SCREEN_BLOCK_LINES,
    ): List<String> {
        require(maxLines > 0) { "a screenful holds at least one line" }

        // Group by what the report's own blank lines separate, so section
        // headings stand with their lines.
        val sections = mutableListOf<List<String>>()
        // Sections longer than maxLines are cut into runs of maxLines: 40 lines at 16 give 16, 16
        // and 8, and only the first run carries the heading.
        var current = mutableListOf<String>()
        report.lines().forEach { raw ->
            val line = raw.trimEnd('\r')
            // Runs of blank lines never yield an empty section, so an empty or all-blank report
            // gives an empty list.
            if (line.isBlank()) {
                if (current.isNotEmpty()) sections += current
                current = mutableListOf()
            } else {
                current += line
            }
        }
        // The last section has no blank line after it and is added here.
        if (current.isNotEmpty()) sections += current

        // Then cut only the sections too long to fit.
        return sections
            .flatMap { it.chunked(maxLines) }
            .map { it.joinToString("\n") }
    }

    fun bytes(value: Long?): String {
        // Null or negative counts read as "Not stated". Division floors at each step, so
        // 1,610,612,736 bytes is 1536 MB and prints "1 GB", and anything under 1 MB prints "0 MB".
        if (value == null || value < 0) return "Not stated"
        val mb = value / 1024 / 1024
        return if (mb >= 1024) "${mb / 1024} GB" else "$mb MB"
    }
}
