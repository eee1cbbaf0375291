package com.calrolia.tv

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.HomeServerProbe
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.ioDispatcher
import kotlinx.coroutines.withContext

/**
 * Tells [classifier] where this device is. A device that holds away access (a redeemed pairing or the
 * scoped remote user) is away when it has no home connection or its home server does not answer as
 * itself ([HomeServerProbe]); every other device is home.
 */
suspend fun probeHome(prefs: AppPrefs, classifier: TransportClassifier) = withContext(ioDispatcher) {
    val awayAccess = prefs.remoteAccess() != null || prefs.scopedRemoteUser() != null
    val home = prefs.connection()?.serverUrl
    classifier.networkTransport =
        if (awayAccess && (home == null || !HomeServerProbe(prefs).reachesHome(home))) Transport.REMOTE else Transport.LAN
}
