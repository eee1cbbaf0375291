package com.calrolia.tv.setup

/**
 * A NAS OS choice and the conventional docker root folder it starts from.
 */
enum class NasDockerRoot(val label: String, val root: String) {
    /**
     * Root paths differ in case between OSes: Volume1 versus volume1.
     */
    TerraMaster("TerraMaster", "/Volume1/docker"),
    Synology("Synology", "/volume1/docker"),
}
