package com.calrolia.tv.setup

/**
 * One library location and whether this box can see it.
 *
 * `exists == false` means this box cannot read the folder. [folders] holds a
 * sample of its subfolders and [more] the number of those not included;
 * [skipped] is an optional note about what was left out.
 */
data class SetupMount(
    val mount: String,
    val exists: Boolean,
    val folders: List<SetupFolder> = emptyList(),
    val more: Int = 0,
    val skipped: String? = null,
)
