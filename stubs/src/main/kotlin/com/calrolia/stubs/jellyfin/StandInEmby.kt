// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds the user writes that only Emby's API has, for the Emby stand-in: a user document
// posted back to /Users/{id} renames the user, and POST /Users/{id}/Delete removes it.
package com.calrolia.stubs.jellyfin

import kotlinx.serialization.json.JsonObject

/** Renames [who] to the `Name` of the posted user document; the other fields are as the server keeps them. */
internal fun StandInState.renameAccount(who: Account, userDocument: JsonObject) {
    val name = userDocument.string("Name")?.trim().orEmpty()
    if (name.isEmpty()) throw HttpError(400, "Name is required")
    if (findUser(name)?.let { it !== who } == true) throw HttpError(400, "A user named $name exists")
    who.name = name
}

/** Removes [who] and signs out every session it had. */
internal fun StandInState.removeAccount(who: Account) {
    accounts.remove(who.id)
    sessions.values.removeIf { it.userId == who.id }
}
