package com.calrolia.tv.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StoreUpdateTest {
    @Test
    fun onlyAStrictlyNewerReadableReleaseOfAStoreInstallIsOffered() {
        assertEquals("1.5.0", StoreUpdate.offer(StoreRelease(" 1.5.0 ", 150), runningVersionCode = 149, installedByPlay = true))
        // The same build, an older one, an unreadable one, or a copy the store did not install: nothing.
        assertNull(StoreUpdate.offer(StoreRelease("1.5.0", 150), runningVersionCode = 150, installedByPlay = true))
        assertNull(StoreUpdate.offer(StoreRelease("1.4.0", 140), runningVersionCode = 150, installedByPlay = true))
        assertNull(StoreUpdate.offer(StoreRelease("1.5.0", null), runningVersionCode = 1, installedByPlay = true))
        assertNull(StoreUpdate.offer(StoreRelease("latest", 151), runningVersionCode = 150, installedByPlay = true))
        assertNull(StoreUpdate.offer(StoreRelease("1.5.0", 151), runningVersionCode = 150, installedByPlay = false))
        // The latest-release address the setting names must be a plain http(s) URL.
        assertEquals("http://127.0.0.1:8249/latest.json", StoreUpdate.parseDevLatestUrl(" http://127.0.0.1:8249/latest.json "))
        assertNull(StoreUpdate.parseDevLatestUrl("file:///etc/passwd"))
    }
}
