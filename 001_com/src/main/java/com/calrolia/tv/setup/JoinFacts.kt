package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * What is known about the joined server. Nullable fields are `null` when the fact was not
 * established.
 */
data class JoinFacts(
    val backendKind: BackendKind,
    val owner: Boolean?,
    val calroliaServer: Boolean,
    val awayIdentityExists: Boolean?,
    val migrationAnswered: Boolean,
    val profileCount: Int?,
)
