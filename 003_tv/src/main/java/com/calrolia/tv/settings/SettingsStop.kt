package com.calrolia.tv.settings

/** The kind of stop a Settings row is. */
enum class SettingsStop {
    /** A section title. */
    TITLE,
    /** A non-focusable row. */
    INERT,
    /** A control row. */
    CONTROL,
}
