package com.calrolia.tv.setup

/** Whether the pointer in use is a finger; nothing on this platform sets it, so it stays false. */
var touchModeIsAFinger: Boolean = false
        /**
         * Only code in this file could change it, and none does.
         */
        private set
