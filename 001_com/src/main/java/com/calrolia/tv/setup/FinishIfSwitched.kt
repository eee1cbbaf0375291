package com.calrolia.tv.setup

import com.calrolia.tv.members.ProfileFlow

/**
 * onFinished runs only when pick.switched is true, once per call.
 */
private suspend fun finishIfSwitched(pick: ProfileFlow, onFinished: () -> Unit) {
    if (pick.switched) onFinished()
    // Otherwise stay on this page.
}
