package com.calrolia.tv.source.emby

import kotlinx.serialization.json.JsonObject

/**
 * A sign-in account on an Emby server. [hasPassword] tells whether the account needs a password;
 * [policy] is the account's `Policy` JSON object when it was loaded, otherwise `null`.
 */
class EmbyAccount(
    val id: String,
    val name: String,
    val hasPassword: Boolean,
    val policy: JsonObject?,
)
