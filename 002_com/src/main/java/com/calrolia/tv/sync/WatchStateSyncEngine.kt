/*
 * Keeps the watch state (played flag, play count, resume position, last-played time) of movies and
 * episodes in the reachable libraries in agreement between an owner account and a scoped account
 * on one Jellyfin server. A five-minute background loop, on-demand requests and bounded waits all
 * run the same locked cycle, and a mutex lets only one cycle run at a time. Each cycle fetches
 * both sides' states, has WatchSyncPlanner compare them with the stored baseline, and rechecks the
 * planned items to defer any that changed meanwhile. It then writes the remaining states and saves
 * a new baseline. The scoped API client is cached between cycles and dropped after a failed cycle
 * or a baseline reset.
 */
package com.calrolia.tv.sync

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ScopedCredentialStore
import com.calrolia.tv.data.ScopedRemoteCredential
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.RemoteWatchSync
import com.calrolia.tv.source.ScopedAuthPurpose
import com.calrolia.tv.source.SyncOutcome
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.UpdateUserItemDataDto
import org.jellyfin.sdk.model.api.UserItemDataDto
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * The clock is injectable and only stamps lastSyncedAtMs on the baseline and the exposed flow.
 */
class WatchStateSyncEngine(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val libraryScope: LibraryScopeRepository,
    private val store: WatchStateBaselineStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : RemoteWatchSync {

    // Serialises sync cycles and clearBaseline. syncNow takes it with tryLock and syncAwaitingTurn
    // with lock, and lockedCycle always releases it.
    private val latch = Mutex()
    // Plain flag, so a second start call does not launch a second loop.
    private var started = false

    // Marks a request that arrived while a cycle held the lock, so lockedCycle can run exactly one
    // follow-up after unlocking.
    private val followUpRequested = AtomicBoolean(false)

    // Null until start loads it from the store, and null again after clearBaseline; afterwards it
    // only moves on cycles where every write succeeded.
    private val _lastSyncedAtMs = MutableStateFlow<Long?>(null)

    override val lastSyncedAtMs: StateFlow<Long?> = _lastSyncedAtMs.asStateFlow()

    private var cachedScoped: ScopedSide? = null

    // password holds the password that actually minted the token, which can differ from the one
    // first read from prefs.
    private data class ScopedSide(
        val api: ApiClient,
        val userId: UUID,
        val credentialUserId: String,
        val password: String,
    )

    // Checks the same three conditions that make runSyncLocked return NotConfigured.
    override suspend fun isConfigured(): Boolean =
        prefs.connection() != null &&
            prefs.scopedRemoteUser() != null &&
            prefs.reachableLibraries().isNotEmpty()

    override suspend fun clearBaseline() {
        /**
         * Waiting for the lock means a reset never lands in the middle of a cycle; store errors
         * are swallowed, and the cache is dropped so the next cycle mints a new token.
         */
        latch.withLock {
            withContext(Dispatchers.IO) { runCatching { store.clear() } }
            cachedScoped = null
            _lastSyncedAtMs.value = null
        }
    }

    override fun start() {
        if (started) return
        started = true
        // Loads the persisted time first so observers see it before the first cycle finishes.
        // Errors from any cycle are swallowed so the loop keeps ticking.
        scope.launch {
            _lastSyncedAtMs.value = runCatching { store.load()?.lastSyncedAtMs }.getOrNull()
            while (isActive) {
                runCatching { syncNow() }
                delay(TICK_MS)
            }
        }
    }

    override fun requestSync() {
        scope.launch {
            val outcome = runCatching { syncNow() }.getOrNull()
            if (outcome is SyncOutcome.AlreadyRunning) {
                followUpRequested.set(true)
                if (followUpRequested.get()) runCatching { syncNow() }
            }
        }
    }

    // Does not wait: if a cycle already holds the lock this returns AlreadyRunning at once.
    // lockedCycle takes over the lock and releases it.
    override suspend fun syncNow(): SyncOutcome {
        if (!latch.tryLock()) return SyncOutcome.AlreadyRunning
        return lockedCycle()
    }

    override suspend fun syncAwaitingTurn(timeoutMs: Long): SyncOutcome {
        // The timeout covers both waiting for the lock and the cycle itself; for example 20000 ms
        // reports "20s", and 1500 ms reports "1s" because of integer division.
        val outcome = withTimeoutOrNull(timeoutMs) {
            latch.lock()
            lockedCycle()
        } ?: SyncOutcome.Failed(
            "watch-state sync timed out after ${timeoutMs / 1000}s; continuing without it",
        ).also { println("[watchsync] ${it.message}") }
        return outcome
    }

    // Precondition: the caller already holds latch.
    private suspend fun lockedCycle(): SyncOutcome {

        // Cleared before the run, so only requests that arrive during this cycle trigger a
        // follow-up.
        followUpRequested.set(false)

        // The finally block releases the lock even when the cycle throws or is cancelled.
        val outcome = try {
            withContext(Dispatchers.IO) { runSyncLocked() }
        } finally {
            latch.unlock()
        }
        // Logs a successful cycle only when something was written or the baseline was re-seeded.
        when (outcome) {
            is SyncOutcome.Synced ->
                if (outcome.ownerWrites + outcome.scopedWrites > 0 || outcome.reseeded) {
                    println(
                        "[watchsync] converged ${outcome.mergedItems} items " +
                            "(owner writes ${outcome.ownerWrites}, scoped writes " +
                            "${outcome.scopedWrites}${if (outcome.reseeded) ", re-seeded baseline" else ""})",
                    )
                }
            is SyncOutcome.Failed -> println("[watchsync] sync failed: ${outcome.message}")
            else -> {}
        }

        // compareAndSet launches at most one follow-up however many requests arrived. Because that
        // follow-up uses syncNow, it returns AlreadyRunning if another caller got the lock first.
        if (followUpRequested.compareAndSet(true, false)) {
            scope.launch { runCatching { syncNow() } }
        }
        return outcome
    }

    private suspend fun runSyncLocked(): SyncOutcome {
        val stored = prefs.connection() ?: return SyncOutcome.NotConfigured
        val cred = prefs.scopedRemoteUser() ?: return SyncOutcome.NotConfigured
        val allowed = prefs.reachableLibraries()
        if (allowed.isEmpty()) return SyncOutcome.NotConfigured
        return try {
            // The server id and both user ids go to the planner and are saved with the baseline.
            val serverId = prefs.serverId()

            val ownerApi = jellyfin.createApi(
                baseUrl = stored.serverUrl,
                accessToken = stored.accessToken,
                deviceInfo = deviceInfo(),
            )
            val ownerUserId = stored.userId.toUUID()
            // May make network calls to mint a scoped token when nothing usable is cached.
            val scoped = scopedSide(stored, cred, ownerApi)

            // Keyed by item id string, so an item found under several libraries keeps the state
            // from the last library fetched.
            val ownerItems = LinkedHashMap<String, WatchState>()
            val scopedItems = LinkedHashMap<String, WatchState>()
            for (libId in allowed) {
                // Library ids that do not parse as UUIDs are skipped rather than failing the
                // cycle.
                val libraryId = runCatching { libId.toUUID() }.getOrNull() ?: continue
                fetchLibraryStates(ownerApi, ownerUserId, libraryId, ownerItems)
                fetchLibraryStates(scoped.api, scoped.userId, libraryId, scopedItems)
            }

            val baseline = store.load()
            val plan = WatchSyncPlanner.plan(
                ownerItems, scopedItems, baseline,
                scopedUserId = cred.userId, ownerUserId = stored.userId, serverId = serverId,
            )

            // Items that changed on either side since planning are left for the next cycle.
            val writeIds = plan.ownerWrites.keys + plan.scopedWrites.keys
            // With nothing to write, the two recheck fetches are skipped.
            val stale = if (writeIds.isEmpty()) {
                emptySet()
            } else {
                WatchSyncPlanner.staleWrites(
                    writeIds = writeIds,
                    snapshotOwner = ownerItems,
                    snapshotScoped = scopedItems,
                    recheckOwner = fetchStatesByIds(ownerApi, ownerUserId, writeIds),
                    recheckScoped = fetchStatesByIds(scoped.api, scoped.userId, writeIds),
                )
            }
            // Starts from the planned baseline; stale and failed ids fall back to their old
            // entries so the next cycle plans them again.
            val entries = plan.newEntries.toMutableMap()
            for (id in stale) {
                entries.keepOldEntry(plan, baseline, id)
            }

            var failedWrites = 0
            for ((id, wantState) in plan.ownerWrites) {
                if (id in stale) continue
                if (!writeState(ownerApi, ownerUserId, id, wantState)) {
                    failedWrites++
                    entries.keepOldEntry(plan, baseline, id)
                }
            }
            for ((id, wantState) in plan.scopedWrites) {
                if (id in stale) continue
                if (!writeState(scoped.api, scoped.userId, id, wantState)) {
                    failedWrites++
                    entries.keepOldEntry(plan, baseline, id)
                }
            }
            if (stale.isNotEmpty()) {
                println("[watchsync] ${stale.size} item(s) moved mid-cycle; deferred to the next sync")
            }

            // The baseline is saved even after failed writes. Its lastSyncedAtMs stays at the
            // previous value, so the stored time always means the last fully successful cycle.
            val now = clock()
            val clean = failedWrites == 0
            store.save(
                WatchSyncBaseline(
                    scopedUserId = cred.userId,
                    ownerUserId = stored.userId,
                    serverId = serverId,
                    lastSyncedAtMs = if (clean) now else baseline?.lastSyncedAtMs,
                    items = entries,
                ),
            )
            if (clean) {
                _lastSyncedAtMs.value = now
                SyncOutcome.Synced(
                    ownerWrites = plan.ownerWrites.size,
                    scopedWrites = plan.scopedWrites.size,
                    mergedItems = plan.newEntries.size,
                    reseeded = plan.reseeded,
                )
            } else {
                SyncOutcome.Failed(
                    "$failedWrites write(s) failed and will retry on the next sync",
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on instead of being turned into a Failed outcome.
            throw e
        } catch (e: Throwable) {
            // Any failure drops the cached client, so the next cycle builds a fresh one and mints
            // a new token.
            cachedScoped = null
            SyncOutcome.Failed(e.message ?: e::class.simpleName ?: "unknown error")
        }
    }

    // Restores the previous baseline entry for an item that was not written this cycle.
    private fun MutableMap<String, BaselineEntry>.keepOldEntry(
        plan: SyncPlan,
        baseline: WatchSyncBaseline?,
        id: String,
    ) {
        // After a re-seed the old baseline no longer applies, so the entry is removed instead of
        // restored.
        val prior = if (plan.reseeded) null else baseline?.items?.get(id)
        if (prior != null) this[id] = prior else remove(id)
    }

    private suspend fun scopedSide(
        stored: StoredConnection,
        cred: ScopedRemoteCredential,
        ownerApi: ApiClient,
    ): ScopedSide {
        val cached = cachedScoped
        if (cached != null) {
            // A change to either the user id or the password in prefs makes the cached client
            // unusable.
            if (cached.credentialUserId == cred.userId &&
                cached.password == cred.password
            ) {
                return cached
            }
            cachedScoped = null
        }
        val (token, workingPassword) = mintScopedToken(stored, cred, ownerApi)
        val api = jellyfin.createApi(
            baseUrl = stored.serverUrl,
            accessToken = token,
            deviceInfo = deviceInfo(),
        )
        return ScopedSide(
            api = api,
            userId = cred.userId.toUUID(),
            credentialUserId = cred.userId,
            password = workingPassword,
        ).also { cachedScoped = it }
    }

    // Returns the minted token together with the password that worked.
    private suspend fun mintScopedToken(
        stored: StoredConnection,
        cred: ScopedRemoteCredential,
        ownerApi: ApiClient,
    ): Pair<String, String> {
        // Success returns straight out of the try. Only a 401 falls through, other errors
        // propagate, and the 401 is kept to rethrow if no other password works.
        val unauthorized = try {
            return libraryScope.mintScopedAccessToken(cred.password, ScopedAuthPurpose.WATCH_SYNC) to cred.password
        } catch (t: InvalidStatusException) {
            if (t.status != 401) throw t
            t
        }

        // The stored password was rejected; try passwords kept in the credential store for either user.
        val scopedUserId = runCatching { cred.userId.toUUID() }.getOrNull()
        val ownerUserId = runCatching { stored.userId.toUUID() }.getOrNull()
        // The scoped user's stored password is tried before the owner's. Ids that do not parse,
        // failed reads, duplicates and the password just rejected are all dropped.
        val candidates = listOfNotNull(scopedUserId, ownerUserId)
            .mapNotNull { userId ->
                runCatching {
                    ScopedCredentialStore.read(ownerApi, userId)
                }.getOrNull()
            }
            .distinct()
            .filter { it != cred.password }
        for (password in candidates) {
            val token = runCatching {
                libraryScope.mintScopedAccessToken(password, ScopedAuthPurpose.WATCH_SYNC)
            }.getOrNull() ?: continue
            // Saving the working password to prefs lets the next cycle's credential match the
            // cached side.
            prefs.saveScopedRemoteUser(userId = cred.userId, password = password)
            return token to password
        }

        // Rethrows the original 401 when every stored candidate also fails.
        throw unauthorized
    }

    // Fetches movies and episodes from the whole library tree, with user data but no images or
    // extra fields, 500 items per page.
    private suspend fun fetchLibraryStates(
        api: ApiClient,
        userId: UUID,
        libraryId: UUID,
        into: MutableMap<String, WatchState>,
    ) {
        var startIndex = 0
        while (true) {
            val page = api.itemsApi.getItems(
                userId = userId,
                startIndex = startIndex,
                limit = FETCH_PAGE_SIZE,
                recursive = true,
                parentId = libraryId,
                fields = emptyList(),
                includeItemTypes = listOf(BaseItemKind.MOVIE, BaseItemKind.EPISODE),
                enableUserData = true,
                enableImages = false,
            ).content
            val items = page.items ?: emptyList()
            for (item in items) {
                into[item.id.toString()] = item.userData.toWatchState()
            }
            startIndex += items.size
            // Stops on an empty page or once all records are read. For example, with 1200 records
            // the pages start at 0, 500 and 1000, and then startIndex 1200 ends the loop.
            if (items.isEmpty() || startIndex >= page.totalRecordCount) break
        }
    }

    private suspend fun fetchStatesByIds(
        api: ApiClient,
        userId: UUID,
        ids: Set<String>,
    ): Map<String, WatchState> {
        // Ids that do not parse are dropped, so they come back absent from the recheck.
        val uuids = ids.mapNotNull { runCatching { it.toUUID() }.getOrNull() }
        val out = LinkedHashMap<String, WatchState>()
        // Fetches in batches of 100, so 250 ids take requests of 100, 100 and 50. Items the server
        // does not return are left out of the result.
        for (batch in uuids.chunked(RECHECK_CHUNK_SIZE)) {
            val page = api.itemsApi.getItems(
                userId = userId,
                fields = emptyList(),
                ids = batch,
                enableUserData = true,
                enableImages = false,
            ).content
            for (item in page.items ?: emptyList()) {
                out[item.id.toString()] = item.userData.toWatchState()
            }
        }
        return out
    }

    private suspend fun writeState(
        api: ApiClient,
        userId: UUID,
        itemId: String,
        state: WatchState,
    ): Boolean = try {
        // Writes all four fields, and a null last-played time is sent as null.
        api.itemsApi.updateItemUserData(
            itemId = itemId.toUUID(),
            userId = userId,
            data = UpdateUserItemDataDto(
                playbackPositionTicks = state.positionTicks,
                playCount = state.playCount,
                played = state.played,
                lastPlayedDate = state.lastPlayedAtMs?.let(::epochMsToDateTime),
            ),
        )
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }

    private suspend fun deviceInfo() = DeviceInfo(id = prefs.deviceId(), name = deviceName())

    private companion object {

        // Five minutes between background cycles.
        const val TICK_MS: Long = 5 * 60 * 1000L

        const val FETCH_PAGE_SIZE = 500

        const val RECHECK_CHUNK_SIZE = 100

        const val PAIRING_SYNC_TIMEOUT_MS: Long = 20_000L

        // Missing user data becomes unplayed with zero counts, and LocalDateTime.MIN is treated as
        // no last-played time.
        fun UserItemDataDto?.toWatchState(): WatchState = WatchState(
            played = this?.played ?: false,
            playCount = this?.playCount ?: 0,
            positionTicks = this?.playbackPositionTicks ?: 0L,
            lastPlayedAtMs = this?.lastPlayedDate
                ?.takeIf { it != LocalDateTime.MIN }
                ?.let(::dateTimeToEpochMs),
        )

        // Both conversions use UTC, so a time written and read back again stays the same.
        fun dateTimeToEpochMs(dt: LocalDateTime): Long = dt.toInstant(ZoneOffset.UTC).toEpochMilli()

        fun epochMsToDateTime(ms: Long): LocalDateTime =
            LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC)
    }
}
