// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds the fresh server's first-run wizard (`/Startup/*`): a server started fresh has no users
// and no libraries, answers `StartupWizardCompleted: false`, and lets anyone name it and create its first
// administrator until `/Startup/Complete` closes the window.
package com.calrolia.stubs.jellyfin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The first-run window of one server. Callers hold the stand-in's state lock. */
internal class StandInStartup(@Volatile var completed: Boolean = true) {

    /** Refuses once the wizard is complete, as Jellyfin's `/Startup` routes do for anyone not signed in. */
    fun requireOpen() {
        if (completed) throw HttpError(401, "The startup wizard is complete")
    }

    fun configuration(admin: StandInAdmin): JsonObject = buildJsonObject {
        put("ServerName", admin.serverName)
        put("UICulture", "en-US")
        put("MetadataCountryCode", "US")
        put("PreferredMetadataLanguage", "en")
    }

    fun configure(admin: StandInAdmin, body: JsonObject) {
        body.string("ServerName")?.trim()?.takeIf { it.isNotEmpty() }?.let { admin.serverName = it }
    }

    /** The first user as the wizard shows it: Jellyfin names it before anyone types; here it is blank until set. */
    fun firstUser(state: StandInState): JsonObject = buildJsonObject {
        put("Name", state.accounts.values.firstOrNull()?.name.orEmpty())
        put("Password", "")
    }

    /** Names the first user and sets its password; it is the server's administrator. */
    fun setFirstUser(state: StandInState, body: JsonObject) {
        val name = body.string("Name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(400, "Name is required")
        state.accounts.values.firstOrNull()?.let { state.accounts.remove(it.id) }
        state.addUser(name, body.string("Password").orEmpty(), admin = true, hidden = false)
    }

    /** Closes the window; a server with no administrator yet cannot finish. */
    fun complete(state: StandInState) {
        if (state.accounts.values.none { it.isAdmin }) throw HttpError(400, "Create the first user before completing the wizard")
        completed = true
    }
}
