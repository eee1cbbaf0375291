/*
 * Trims the new name and, if it is blank, sets libraryNotice and returns null without calling
 * doors.rename. Otherwise it sets the notice from the answer, preferring the server's returned
 * name.
 */
package com.calrolia.tv.library.admin

internal suspend fun LibraryAdminFlow.renameLibrary(
    name: String,
    library: AdminLibrary,
    url: String,
    tok: String,
): ChangeAnswer? {
    val target = name.trim()
    if (target.isEmpty()) {
        libraryNotice = LibraryAdminCopy.refusalFor("blank-name")
        return null
    }
    val answer = doors.rename(url, tok, library.id, target)
    libraryNotice =
        when {
            !answer.ok -> answer.refusalLine
            answer.outcome == "unchanged" -> LibraryAdminCopy.RENAME_UNCHANGED
            else -> LibraryAdminCopy.renamed(answer.library?.name ?: target)
        }
    return answer
}
