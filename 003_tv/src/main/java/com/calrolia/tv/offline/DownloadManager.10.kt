package com.calrolia.tv.offline

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(
  private val log: (String) -> Unit,
  private val mediaDir: File,
) {

  private val mutex = Mutex()

  companion object

  suspend fun recordProgress(itemId: String, positionMs: Long, runtimeMs: Long, atMs: Long) {
    // Each update is read-modify-write on the whole catalog, so the lock keeps concurrent reports
    // from overwriting each other.
    mutex.withLock {
      val catalog = current()
      val previous = catalog.pendingReports[itemId]
      // Fall back to the catalogued runtime when the player didn't report one.
      val runtime = if (runtimeMs > 0L) runtimeMs else catalog.items[itemId]?.runtimeMs ?: 0L
      val record = OfflineWatchLog.record(previous, positionMs, runtime, atMs)
      persist(catalog.copy(pendingReports = catalog.pendingReports + (itemId to record)))
    }
  }

  suspend fun recordWatchedFlag(itemId: String, played: Boolean, atMs: Long, settled: Boolean = false) {
    mutex.withLock {
      val catalog = current()
      val record = OfflineWatchLog.recordWatchedFlag(catalog.pendingReports[itemId], played, atMs, settled)
      persist(catalog.copy(pendingReports = catalog.pendingReports + (itemId to record)))
    }
  }

  /**
   * The last field is true only when both ids are known.
   */
  suspend fun parkedSets(): List<ParkedSet> = mutex.withLock {
    current().parked.map {
      ParkedSet(
        it.serverId,
        it.userId,
        it.completedCount(),
        it.completedBytes(),
        it.serverId != null && it.userId != null,
      )
    }
  }

  suspend fun forgetParked(serverId: String?, userId: String?): Int = mutex.withLock {
    val catalog = current()
    // Ids compare exactly, so a null id only matches a null id; no match returns 0.
    catalog.parked.firstOrNull { it.serverId == serverId && it.userId == userId }?.let { set ->
      val dir = parkedDir(serverId, userId)
      // Collected before deleting so a file shared with a current download is kept in the media
      // dir.
      val active = catalog.items.values.flatMap { it.ownedFiles() }.toSet()
      for (name in set.ownedFiles()) {
        runCatching { File(dir, name).delete() }
        // Files still owned by an active download stay in the media dir.
        if (name !in active) {
          runCatching { File(mediaDir, name).delete() }
        }
      }
      // Only succeeds if the directory is already empty; a failure is ignored.
      runCatching { dir.delete() }
      val count = set.completedCount()
      persist(catalog.copy(parked = catalog.parked - set))
      log("let go of $count download(s) kept for another server, at the customer's word")
      count
    } ?: 0
  }
}
