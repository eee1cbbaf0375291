/*
 * Whether a door is present, needs a server update, or is unreachable.
 */
package com.calrolia.tv.library.admin

enum class DoorAvailability {
    PRESENT,

    NEEDS_SERVER_UPDATE,

    UNREACHABLE,
}
