package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.SkipSegment
import java.util.UUID

/** Loads the skip segments of the item [uuid] through [repository]. */
suspend fun loadSkipSegments(
    repository: JellyfinPlaybackRepository,
    uuid: UUID,
): List<SkipSegment> = repository.skipSegments(uuid)
