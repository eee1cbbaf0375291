package com.calrolia.tv.offline

/** Preset budgets, in bytes. Null is no limit. */
val BUDGET_CHOICES: List<Long?> =
    listOf<Long?>(null, 8L, 16L, 32L, 64L, 128L).map { it?.times(1_000_000_000L) }

/**
 * Keep-episode choices. Null is "everything", which is not the same as a very
 * large number.
 */
val KEEP_EPISODE_CHOICES: List<Int?> = listOf(null, 3, 5, 10)

/**
 * Decimal size label. One decimal place at and past a gigabyte, whole
 * numbers below, so "1.5 GB" never becomes "1 GB".
 */
fun formatBytes(bytes: Long): String = when {
    // Rounds to the nearest tenth: 1_549_999_999 bytes gives 15 tenths, "1.5 GB", and
    // 1_950_000_000 gives "2.0 GB".
    bytes >= 1_000_000_000L -> "${bytesToTenthsOfGigabyte(bytes).let { "${it / 10}.${it % 10}" }} GB"
    // Below a gigabyte the value truncates rather than rounds: 999_999_999 bytes reads "999 MB"
    // and 1_999_999 reads "1 MB".
    bytes >= 1_000_000L -> "${bytes / 1_000_000} MB"
    bytes >= 1_000L -> "${bytes / 1_000} KB"
    else -> "$bytes B"
}

/** Round to the nearest tenth of a gigabyte, in integers. */
private fun bytesToTenthsOfGigabyte(bytes: Long): Long =
    (bytes + 50_000_000L) / 100_000_000L

/**
 * "12.3 GB of 16 GB used - 3.7 GB left" when there is a budget, or how much
 * is used and free on the device when there is none.
 */
fun storageSummary(usedBytes: Long, remainingBytes: Long, budgetBytes: Long?): String {
    val used = formatBytes(usedBytes)
    return if (budgetBytes != null) {
        "$used of ${formatBytes(budgetBytes)} used - ${formatBytes(remainingBytes)} left"
    } else {
        "$used used - ${formatBytes(remainingBytes)} free on this device"
    }
}

/** The line under a title's name, for every state it can be in. */
fun rowStatus(item: OfflineDownload): String = when (item.state) {
    // The percentage truncates, so a fraction of 0.999 shows 99% and not 100%. Without a fraction
    // there is no total to show.
    DownloadState.RUNNING -> item.fraction
        ?.let { "Downloading ${(it * 100).toInt()}% - ${formatBytes(item.bytesOnDisk)} of ${formatBytes(item.expectedBytes)}" }
        ?: "Downloading - ${formatBytes(item.bytesOnDisk)} so far"

    // A queued job that has failed before is something different from one
    // that has not started, and it must not read the same.
    DownloadState.QUEUED -> if (item.attempts > 0) "Waiting to try again" else "Waiting"

    DownloadState.PAUSED -> "Paused - ${formatBytes(item.bytesOnDisk)} kept"

    DownloadState.COMPLETE ->
        "${formatBytes(item.bytesOnDisk)} - ${qualityLabel(item.quality)}"

    // A failed item with no recorded error still gets a line.
    DownloadState.FAILED -> item.lastError ?: "This download stopped."
}

/**
 * "Show - S1 E3", "Show - Season 1" or just the show name. Null when there is
 * no non-blank series name.
 */
fun seriesLine(item: OfflineDownload): String? {
    // A blank series name counts as absent and gives null, even when season and episode are set.
    val series = item.seriesName?.takeIf { it.isNotBlank() } ?: return null
    val season = item.seasonNumber
    val episode = item.episodeNumber
    return when {
        season != null && episode != null -> "$series - S${season} E${episode}"
        // An episode number without a season is dropped, leaving just the series name.
        season != null -> "$series - Season $season"
        else -> series
    }
}

/**
 * The when is exhaustive, so a new quality does not compile until it has a label here.
 */
fun qualityLabel(quality: DownloadQuality): String = when (quality) {
    DownloadQuality.ORIGINAL -> "Original quality"
    DownloadQuality.HIGH -> "High (about 1080p)"
    DownloadQuality.MEDIUM -> "Medium (about 720p)"
    DownloadQuality.LOW -> "Small (fits the most)"
}

fun keepEpisodesLabel(keep: Int?): String =
    keep?.let { "Keep the last $it" } ?: "Keep everything"

fun budgetLabel(bytes: Long?): String = bytes?.let(::formatBytes) ?: "No limit"

/** Label for the space deliberately kept back. */
fun reserveLabel(reserveBytes: Long): String = formatBytes(reserveBytes)

/** Tells the user how many downloads made for another server are still on this device. */
fun keptForAnotherServer(count: Int, bytes: Long): String =
    "${filmsLabel(count)} you downloaded for your other server are still here, " +
        "using ${formatBytes(bytes)}. They come back when you sign back into it."

/**
 * Asks whether to delete downloads left over from a server this device no
 * longer knows, naming the folder they are in.
 */
fun parkedSweepAsk(count: Int, bytes: Long, folder: String): String =
    "${filmsLabel(count)} left over from a server this device no longer knows are " +
        "using ${formatBytes(bytes)} in $folder. Nothing here can bring them back. Delete them?"

const val DOWNLOADS_NOT_UNLOCKED =
    "Downloads are part of watching away from home. Unlock Anywhere to keep copies on this device."

const val DOWNLOADS_STOOD_DOWN =
    "New downloads are paused because this device is no longer unlocked. " +
        "What you have already downloaded stays on this device and still plays."

/** "1 film" and "3 films", which an interpolated count does not produce. */
private fun filmsLabel(count: Int): String = if (count == 1) "1 film" else "$count films"

/**
 * The next value on a ladder, wrapping at the end. A value not on the ladder
 * moves to the second entry.
 */
fun <T> nextInLadder(ladder: List<T>, current: T): T {
    // An unknown value has index -1, which is raised to 0, so it moves to the second entry. An
    // empty ladder throws, because the modulo divides by zero.
    val here = ladder.indexOf(current).coerceAtLeast(0)
    return ladder[(here + 1) % ladder.size]
}

/**
 * Cycles through DownloadQuality in declaration order, and returns to the first entry after the
 * last.
 */
fun nextQuality(current: DownloadQuality): DownloadQuality =
    nextInLadder(DownloadQuality.entries, current)
