@file:JvmName("ScopedAuthPurposeKt")

package com.calrolia.tv.source

/**
 * A backend's per-install device id with the scoped sign-in segment and the [purpose] appended.
 */
fun scopedAuthDeviceId(
    installDeviceId: String,
    purpose: String,
): String = "$installDeviceId-nvscope-$purpose"
