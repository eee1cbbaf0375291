package com.calrolia.tv.settings

/** Which shell drives Settings. */
enum class SettingsShell { REMOTE, POINTER }
