package com.calrolia.tv.settings

/** One signed-in Calrolia device. */
data class SettingsDevice(
    val id: String,
    val name: String,
    val activity: String,
    val current: Boolean,
)
