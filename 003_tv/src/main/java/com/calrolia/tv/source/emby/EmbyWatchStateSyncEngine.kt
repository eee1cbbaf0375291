package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.ScopedRemoteCredential
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.RemoteWatchSync
import com.calrolia.tv.source.SyncOutcome
import com.calrolia.tv.sync.BaselineEntry
import com.calrolia.tv.sync.WatchState
import com.calrolia.tv.sync.WatchStateBaselineStore
import com.calrolia.tv.sync.WatchSyncBaseline
import com.calrolia.tv.sync.WatchSyncPlanner
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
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

/**
 * The Emby backend's implementation of [RemoteWatchSync]: keeps the watch states of the home user
 * and the scoped remote user converged, using a stored baseline to decide which side changed.
 */
class EmbyWatchStateSyncEngine(
    private val sessions: EmbyMediaSessionProvider,
    private val identity: RemoteIdentityProvisioner,
    private val prefs: AppPrefs,
    internal val store: WatchStateBaselineStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = { println("[embywatchsync] $it") },
) : RemoteWatchSync {

    private val latch = Mutex()
    private var started = false
    private val followUpRequested = AtomicBoolean(false)

    private val _lastSyncedAtMs = MutableStateFlow<Long?>(null)
    override val lastSyncedAtMs: StateFlow<Long?> = _lastSyncedAtMs.asStateFlow()

    /** The away-side session, reused only while the scoped credential in AppPrefs is unchanged. */
    private var cachedRemote: RemoteSide? = null
    /** Whether the current cycle reused [cachedRemote]; a failed cycle then gets one retry. */
    private var rodeCachedSession = false

    private class RemoteSide(
        val conn: EmbyConnection,
        val userId: String,
        /** Identify the credential this token was minted from; compared before reuse. */
        val credentialUserId: String,
        val credential: String,
    )

    /**
     * Configured means this is an Emby server and a scoped remote identity has been provisioned.
     */
    override suspend fun isConfigured(): Boolean {
        /**
         * These checks match the ones attemptCycle uses to return NotConfigured.
         */
        val conn = prefs.connection() ?: return false
        if (conn.backendKind != BackendKind.EMBY) return false
        return prefs.scopedRemoteUser() != null
    }

    override suspend fun clearBaseline() {
        latch.withLock {
            // A failure to clear the store is ignored; the cached session and the published time
            // are reset either way.
            withContext(ioDispatcher) { runCatching { store.clear() } }
            cachedRemote = null
            _lastSyncedAtMs.value = null
        }
    }

    override fun start() {
        // A second call is ignored, so only one periodic loop runs per engine.
        if (started) return
        started = true
        scope.launch {
            // A failed read of the stored time leaves the flow at null instead of stopping the
            // loop.
            _lastSyncedAtMs.value = runCatching {
                withContext(ioDispatcher) { loadLastSyncedAtMs() }
            }.getOrNull()
            while (isActive) {
                // Failures are swallowed so one bad cycle never ends the periodic loop.
                runCatching { syncNow() }
                delay(TICK_MS)
            }
        }
    }

    /**
     * Starts a sync. If a cycle is already running, arms a follow-up that the running cycle
     * launches when it finishes.
     */
    override fun requestSync() {
        scope.launch {
            val outcome = runCatching { syncNow() }.getOrNull()
            if (outcome is SyncOutcome.AlreadyRunning) {
                followUpRequested.set(true)
                if (followUpRequested.get()) runCatching { syncNow() }
            }
        }
    }

    override suspend fun syncNow(): SyncOutcome {
        if (!latch.tryLock()) return SyncOutcome.AlreadyRunning
        return lockedCycle()
    }

    /**
     * Waits up to [timeoutMs] for the latch, then runs one cycle; on timeout the result is a
     * [SyncOutcome.Failed].
     */
    override suspend fun syncAwaitingTurn(timeoutMs: Long): SyncOutcome {
        // The timeout covers both the wait for the latch and the cycle itself; lockedCycle's
        // finally still unlocks if the cycle is cut short.
        val outcome = withTimeoutOrNull(timeoutMs) {
            latch.lock()
            lockedCycle()
        }
        if (outcome == null) {
            val failed = SyncOutcome.Failed(
                "watch-state sync timed out after ${timeoutMs / 1000}s; continuing without it"
            )
            log(failed.message)
            return failed
        }
        return outcome
    }

    private suspend fun lockedCycle(): SyncOutcome {
        // The flag is cleared before the cycle runs, so only a request made during this cycle
        // launches the follow-up below.
        followUpRequested.set(false) // this cycle checks whatever was asked before it started
        val outcome = try {
            withContext(ioDispatcher) { runCycle() }
        } finally {
            // The latch is released before logging and before the follow-up launch, so the
            // follow-up's tryLock in syncNow can succeed.
            latch.unlock()
        }
        when (outcome) {
            is SyncOutcome.Synced -> if (
                outcome.ownerWrites + outcome.scopedWrites > 0 || outcome.reseeded
            ) {
                log(
                    "converged ${outcome.mergedItems} items " +
                        "(home writes ${outcome.ownerWrites}, away writes ${outcome.scopedWrites}" +
                        (if (outcome.reseeded) ", re-seeded baseline)" else ")")
                )
            }
            is SyncOutcome.Failed -> log("sync failed: ${outcome.message}")
            SyncOutcome.NotConfigured, SyncOutcome.AlreadyRunning -> Unit
        }
        // A request arrived while this cycle ran: launch exactly one follow-up cycle.
        if (followUpRequested.compareAndSet(true, false)) {
            scope.launch { runCatching { syncNow() } }
        }
        return outcome
    }

    // ---- the sync body -------------------------------------------------------------------------

    private suspend fun runCycle(): SyncOutcome {
        val outcome = attemptCycle()
        // A failure while reusing a cached away session may come from a stale token: try once more.
        if (outcome is SyncOutcome.Failed && rodeCachedSession) return attemptCycle()
        return outcome
    }

    private suspend fun attemptCycle(): SyncOutcome {
        // Reset on every attempt, so the retry in runCycle only follows an attempt that actually
        // reused the cached session.
        rodeCachedSession = false
        val conn = prefs.connection() ?: return SyncOutcome.NotConfigured
        if (conn.backendKind != BackendKind.EMBY) return SyncOutcome.NotConfigured
        val cred = prefs.scopedRemoteUser() ?: return SyncOutcome.NotConfigured
        return try {
            val home = sessions.scoped()
            val away = remoteSide(cred, home.conn) // reuses or mints the away session

            // Read: one paged listing per side over the synced kinds.
            val home0 = fetchWatchState(home.conn, home.userId)
            val away0 = fetchWatchState(away.conn, away.userId)

            val storedBaseline = store.load()
            val plan = WatchSyncPlanner.plan(
                ownerItems = home0,
                scopedItems = away0,
                baseline = storedBaseline,
                ownerUserId = cred.userId,
                scopedUserId = conn.userId,
                serverId = prefs.serverId(),
            )

            // Write: items whose state moved since the read above are left out of this cycle.
            val intended = plan.ownerWrites.mapValues { (_, state) -> state } +
                plan.scopedWrites.mapValues { (_, state) -> state }
            // With no planned writes there is nothing to check, and both extra reads are skipped.
            val stale = if (intended.isEmpty()) {
                emptySet()
            } else {
                WatchSyncPlanner.staleWrites(
                    writeIds = intended.keys,
                    snapshotOwner = home0,
                    snapshotScoped = away0,
                    recheckOwner = embyReadWatchStates(home.conn, home.userId, intended.keys),
                    recheckScoped = embyReadWatchStates(away.conn, away.userId, intended.keys),
                )
            }

            var failures = 0
            val ownerWritten = mutableSetOf<String>()
            val scopedWritten = mutableSetOf<String>()
            // When an id is planned for both sides, `+` keeps the scoped value, and that one state
            // is written to both servers.
            for ((id, state) in intended) {
                if (id in stale) continue
                // Skip writes that would change nothing on that side; see [changesSomething].
                if (id in plan.ownerWrites && changesSomething(state, home0[id])) {
                    if (embyWriteWatchState(home.conn, home.userId, id, state)) ownerWritten += id
                    else failures++
                }
                if (id in plan.scopedWrites && changesSomething(state, away0[id])) {
                    if (embyWriteWatchState(away.conn, away.userId, id, state)) scopedWritten += id
                    else failures++
                }
            }
            if (stale.isNotEmpty()) {
                log("${stale.size} item(s) moved mid-cycle; deferred to the next sync")
            }

            // Re-read only what was written, so the baseline records what each server kept.
            val credited = if (ownerWritten.isEmpty()) emptyMap() else embyReadWatchStates(
                home.conn, home.userId, ownerWritten,
            )
            val reflected = if (scopedWritten.isEmpty()) emptyMap() else embyReadWatchStates(
                away.conn, away.userId, scopedWritten,
            )

            // Items seen on both sides are recorded with the re-read state where there is one.
            val entries = plan.newEntries.toMutableMap()
            // Plan entries come first; any item seen on both sides overrides its plan entry, using
            // the post-write state where one was read back.
            for ((id, ownerState) in home0) {
                val awayState = away0[id] ?: continue
                entries[id] = BaselineEntry(credited[id] ?: ownerState, reflected[id] ?: awayState)
            }

            val now = clock()
            // Only a cycle without failed writes moves the last-synced time forward.
            val converged = failures == 0
            // The baseline is saved even when writes failed, so successful writes are recorded and
            // failed items show up as differences on the next cycle.
            store.save(
                WatchSyncBaseline(
                    ownerUserId = cred.userId,
                    scopedUserId = conn.userId,
                    serverId = prefs.serverId(),
                    lastSyncedAtMs = if (converged) now else storedBaseline?.lastSyncedAtMs,
                    items = entries,
                ),
            )

            if (!converged) {
                return SyncOutcome.Failed("$failures write(s) failed and will retry on the next sync")
            }
            _lastSyncedAtMs.value = now
            SyncOutcome.Synced(
                mergedItems = entries.size,
                ownerWrites = ownerWritten.size,
                scopedWrites = scopedWritten.size,
                reseeded = plan.reseeded,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Drop the away session so the next cycle mints a fresh one.
            cachedRemote = null
            SyncOutcome.Failed(t.message ?: t::class.simpleName ?: "unknown error")
        }
    }

    /**
     * Read the watch state of every movie and episode for [userId], page by page, keyed by item id.
     * Stops on an empty page, once the reported total is reached, or after [MAX_PAGES] pages.
     */
    private fun fetchWatchState(conn: EmbyConnection, userId: String): Map<String, WatchState> {
        val out = LinkedHashMap<String, WatchState>()
        var startIndex = 0
        var pages = 0
        // With 500-item pages the 200-page cap reads at most 100,000 items per server.
        while (pages++ < MAX_PAGES) {
            val raw = conn.getJson(
                "/Users/$userId/Items",
                listOf(
                    "Recursive" to "true",
                    "IncludeItemTypes" to SYNCED_KINDS,
                    "Fields" to "UserDataPlayCount,UserDataLastPlayedDate",
                    "EnableUserData" to "true",
                    "EnableImages" to "false",
                    "SortBy" to SORT_KEYS,
                    "SortOrder" to SORT_ORDERS,
                    "StartIndex" to startIndex.toString(),
                    "Limit" to FETCH_PAGE_SIZE.toString(),
                ),
            )
            val page = EmbyJson.decode(EmbyItemsPage.serializer(), raw)
            if (page.items.isEmpty()) break
            for (item in page.items) {
                if (item.id.isBlank()) continue
                out[item.id] = with(EmbyOfflineWatchGateway) { item.userData.toWatchState() }
            }
            // The index advances by the items actually returned, including blank-id items that
            // were skipped.
            startIndex += page.items.size
            // For example, a total of 1200 with 500-item pages ends after the third page at index
            // 1200.
            if (startIndex >= page.totalRecordCount) break
        }
        return out
    }

    private suspend fun remoteSide(cred: ScopedRemoteCredential, homeConn: EmbyConnection): RemoteSide {
        cachedRemote?.let {
            // Reuse only a session minted from the credential currently stored.
            if (it.credentialUserId == cred.userId && it.credential == cred.password) {
                rodeCachedSession = true
                return it
            }
            cachedRemote = null
        }
        val (token, minted) = mintOrRecover(cred, homeConn)
        // The stored credential is the password that actually minted the token, which after a
        // recovery is the one just saved to AppPrefs.
        val remote = RemoteSide(sessions.tokenConnection(token), cred.userId, cred.userId, minted).also {
            cachedRemote = it
        }
        return remote
    }

    /**
     * Mint the away identity's token from [cred]'s password and return the `(token, password)`
     * pair that worked.
     *
     * On a 401, the password is looked up in [EmbyCredentialStore]; if it differs from the stored
     * one, a token is minted from it once and the recovered password is saved. Otherwise the
     * original error is rethrown.
     */
    private suspend fun mintOrRecover(
        cred: ScopedRemoteCredential, homeConn: EmbyConnection,
    ): Pair<String, String> {
        try {
            return checkNotNull(identity.mintAccessToken(cred.password, purpose = "watch-sync")) { NO_TOKEN } to cred.password
        } catch (t: EmbyServerException) {
            // Only a 401 triggers recovery; other server errors are rethrown unchanged.
            if (t.status != 401) throw t
            val live = EmbyCredentialStore.read(homeConn, cred.userId)
                ?.takeIf { it != cred.password } ?: throw t
            val token = checkNotNull(identity.mintAccessToken(live, purpose = "watch-sync")) { NO_TOKEN }
            // The recovered password is saved only after a token was minted with it, so a password
            // that also fails is never stored.
            prefs.saveScopedRemoteUser(cred.userId, live)
            log("the away identity's credential had been rotated; recovered it from the shared store")
            return token to live
        }
    }

    companion object {
        /** Interval between periodic sync cycles. */
        internal const val TICK_MS = 5L * 60 * 1000

        /** The away identity answered a sign-in without a token. */
        internal const val NO_TOKEN = "Emby returned no access token for the away identity."

        /** Page size when reading a server's library. */
        internal const val FETCH_PAGE_SIZE = 500

        /** Safety cap on the number of pages read per server. */
        internal const val MAX_PAGES = 200

        /** The item kinds whose watch state is synced. */
        internal const val SYNCED_KINDS = "Movie,Episode"

        /** `SortName` followed by the catalog's paging tiebreak keys. */
        val SORT_KEYS = (listOf("SortName") + EmbyCatalog.PAGING_TIEBREAK.map { it.first })
            .joinToString(",")

        /** One `Ascending` per key in [SORT_KEYS]. */
        val SORT_ORDERS =
            List(1 + EmbyCatalog.PAGING_TIEBREAK.size) { "Ascending" }.joinToString(",")

        /**
         * Would writing [desired] change anything on the server? Compares the played flag and the
         * resume position, both positions floored at zero.
         */
        fun changesSomething(desired: WatchState, current: WatchState?): Boolean {
            // Unobserved from this side: nothing to compare against, so no change.
            if (current == null) return false
            // Negative positions compare equal to zero, so -5 against 0 is no change.
            return desired.played != current.played ||
                desired.positionTicks.coerceAtLeast(0) != current.positionTicks.coerceAtLeast(0)
        }
    }
}
