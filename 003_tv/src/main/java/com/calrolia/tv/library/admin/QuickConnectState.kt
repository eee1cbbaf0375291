package com.calrolia.tv.library.admin

/**
 * The six shapes the panel's Quick Connect group takes. EMPTY is an
 * invitation and OFF is a refusal, both read from what the server actually
 * said - a route the server lacks must not read as a dead server.
 */
enum class QuickConnectState {
    NOT_READ_YET,
    OFF,
    /**
     * The server cannot list codes at all. This is kept apart from UNAVAILABLE, where a read of
     * the list failed.
     */
    NO_LIST,
    EMPTY,
    WAITING,
    UNAVAILABLE,
}
