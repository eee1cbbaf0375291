package com.calrolia.tv.setup

/**
 * The acts of cold-boot, in the order they are performed.
 */
enum class ColdBootAct {
    /**
     * Declaration order matches ColdBootOrder.EXPECTED_THROUGH_TALLY, with CREATE_LIBRARY after.
     */
    PROBE,

    SET_NAME,

    OPEN_FIRST_USER,

    CREATE_FIRST_USER,

    COMPLETE,

    AUTHENTICATE,

    TALLY,

    CREATE_LIBRARY,
}
