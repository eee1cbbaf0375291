package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * One row in the guardian's choice list of backends: its kind, name and detail.
 */
data class BackendRow(val kind: BackendKind, val name: String, val detail: String)
