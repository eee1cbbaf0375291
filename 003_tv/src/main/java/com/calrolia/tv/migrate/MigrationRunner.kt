package com.calrolia.tv.migrate

import java.util.concurrent.CancellationException

/**
 * Pushes a set of [WatchPlan]s to a [target].
 *
 * Only [WatchPlan.wouldWrite] plans are ever attempted; everything else is recorded as skipped without a
 * request. A per-item failure is caught, recorded as [WriteOutcome.FAILED], and the loop moves on, so one
 * bad item does not abort a migration and its reason is kept for the report.
 *
 * The [TargetFence] is checked once up front, before any write.
 */
class MigrationRunner(
    private val target: ImportTarget,
    private val fence: TargetFence = TargetFence.NONE,
) {
    suspend fun run(
        plans: List<WatchPlan>,
        onProgress: (MigrationProgress) -> Unit = {},
        shouldContinue: () -> Boolean = { true },
    ): MigrationResult {
        // A failing serverId() is swallowed to null, and the fence still gets its check with that
        // null before any write.
        val serverId = runCatching { target.serverId() }.getOrNull()
        fence.check(serverId)

        val records = mutableListOf<WriteRecord>()
        // Only writable plans count toward the progress total, so skipped plans never show in it.
        val writable = plans.filter { it.wouldWrite }
        var written = 0

        for (plan in plans) {
            if (!plan.wouldWrite) {
                records += WriteRecord(plan = plan, outcome = WriteOutcome.SKIPPED)
                continue
            }
            // Checked before touching anything new; cancellation is observed between whole items.
            if (!shouldContinue()) return MigrationResult(records, serverId, cancelled = true)
            val targetId = plan.targetId
            if (targetId == null) {
                records += WriteRecord(
                    plan = plan,
                    outcome = WriteOutcome.FAILED,
                    error = "plan has no target item",
                )
                // This failure sends no progress update and does not raise written, so the count
                // can end below the total.
                continue
            }
            onProgress(MigrationProgress(written, writable.size, plan.match.source.title))
            val record = try {
                target.write(targetId, plan.writeState())
                WriteRecord(plan = plan, outcome = WriteOutcome.WRITTEN)
            } catch (c: CancellationException) {
                // Cancellation must propagate rather than be recorded as a failure.
                throw c
            } catch (t: Throwable) {
                WriteRecord(
                    plan = plan,
                    outcome = WriteOutcome.FAILED,
                    error = t.message ?: t::class.simpleName ?: "unknown failure",
                )
            }
            records += record
            // Counts every attempted write, failed ones included, so progress still moves past a
            // failure.
            written++
            onProgress(MigrationProgress(written, writable.size, plan.match.source.title))
        }
        return MigrationResult(records, serverId, cancelled = false)
    }
}
