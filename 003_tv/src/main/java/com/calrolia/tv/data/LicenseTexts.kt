package com.calrolia.tv.data

/**
 * The full texts of the licences that [CALROLIA_ATTRIBUTIONS] names, each read from the app's
 * `licenses/<id>.txt` resource. The LGPL-3.0 adds to the GPL-3.0, so both are shown.
 */
val CALROLIA_LICENSE_TEXTS: List<LicenseText> by lazy {
    listOf(
        "LGPL-3.0" to "GNU Lesser General Public License, version 3",
        "GPL-3.0" to "GNU General Public License, version 3 (the LGPL-3.0 builds on it)",
        "LGPL-2.1" to "GNU Lesser General Public License, version 2.1",
        "Apache-2.0" to "Apache License, version 2.0",
        "MIT" to "MIT License",
        "OFL-1.1" to "SIL Open Font License, version 1.1",
    ).map { (id, title) ->
        val body = LicenseText::class.java.getResource("/licenses/$id.txt")?.readText()
            ?: error("The licence text $id is missing from the app's resources")
        LicenseText(id, title, body)
    }
}
