/*
 * Lists the three states a window can take: open, closed or unknown.
 */
package com.calrolia.tv.setup

enum class WindowState {
    OPEN,
    CLOSED,
    UNKNOWN
}
