package com.calrolia.tv.setup

/**
 * What the server reports for the mounts it sees: the folders underneath each, with a per-class
 * tally, for the setup screen to suggest a shape from.
 *
 * @property status the status the server reports for the tally
 * @property mounts the mount points the server sees, each with its folders
 */
data class SetupFolderTally(
    val status: String,
    val mounts: List<SetupMount>,
) {
    /** Every folder that may become a library, across all the mounts. */
    val folders: List<SetupFolder> get() = mounts.flatMap { it.folders }

    /** True when one of the mounts does not exist. */
    val hasMissingMount: Boolean get() = mounts.any { !it.exists }
}
