/*
 * Hands the server label, version and claim line to the admin flow to load diagnostics.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.loadDiagnostics(
    serverLabel: String,
    serverVersion: String,
    claimLine: String,
) {
    loadDiagnostics(serverLabel, serverVersion, claimLine)
}
