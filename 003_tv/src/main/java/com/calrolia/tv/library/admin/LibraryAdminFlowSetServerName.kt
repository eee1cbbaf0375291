/*
 * Trims the name and rejects blank input by returning null before any server call. Otherwise it
 * sets serverNotice from whether doors.serverSettings answered ok.
 */
package com.calrolia.tv.library.admin

internal suspend fun LibraryAdminFlow.setServerName(
    raw: String,
    url: String,
    tok: String,
): ChangeAnswer? {
    val name = raw.trim()
    if (name.isEmpty()) {
        serverNotice = LibraryAdminCopy.refusalFor("blank-name")
        return null
    }
    val answer = doors.serverSettings(url, tok, name)
    serverNotice = if (answer.ok) LibraryAdminCopy.serverRenamed(name) else answer.refusalLine
    return answer
}
