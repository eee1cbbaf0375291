package com.calrolia.tv.settings

/** Which settings shell presents the settings window. */
enum class SettingsShellKind { TELEVISION, PC, PHONE }
