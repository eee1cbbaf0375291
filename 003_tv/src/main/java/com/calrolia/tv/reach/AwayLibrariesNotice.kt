package com.calrolia.tv.reach

import com.calrolia.tv.data.Transport
import com.calrolia.tv.model.Library
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Aviso de bibliotecas del servidor que cambiaron mientras se estuvo lejos: compara lo visto antes
 * con lo que hay ahora. Solo actúa en modo particionado.
 *
 * En LAN (`Transport.LAN`) se guarda el instantáneo visto y no se avisa; en remoto
 * (`Transport.REMOTE`) el aviso se calcula a partir de lo visto y del estado descartado.
 * Las operaciones sobre el almacén se serializan con un mutex.
 */
class AwayLibrariesNotice(
    private val store: AwayLibrariesStore,
    private val partitioned: Boolean,
    private val transport: () -> Transport,
) {
    /** Serializa las lecturas y escrituras del almacén. */
    private val gate = Mutex()

    /**
     * Read and cleared by peek, dismiss and forget outside the mutex, so writes must be visible
     * across threads.
     */
    @Volatile
    private var notice: AwayNotice? = null

    /** El aviso a pintar; solo en modo particionado. */
    fun peek(): AwayNotice? = if (partitioned) notice else null

    /**
     * Registra las bibliotecas actuales y recalcula el aviso. Sin servidor conocido no hace nada.
     */
    suspend fun record(libraries: List<Library>) {
        if (!partitioned) return
        val seenNow = seenLibrariesOf(libraries)
        gate.withLock {
            // With no known server the previous notice is left as it was.
            val serverKey = store.serverKey() ?: return@withLock
            when (transport()) {
                // En LAN se guarda lo visto y no hay aviso.
                Transport.LAN -> {
                    // Una lista vacía no machaca el instantáneo previo.
                    if (seenNow.isNotEmpty()) {
                        val seen = store.seen(serverKey)
                        // List equality depends on order, so the same libraries in a new order are
                        // saved again; identical lists skip the write.
                        if (seen != seenNow) store.saveSeen(serverKey, seenNow)
                    }
                    notice = null
                }
                // En remoto se compara con lo visto y se respeta el descarte, sin guardar.
                Transport.REMOTE -> {
                    // Nothing is saved here, so the baseline stays the last LAN snapshot.
                    val seen = store.seen(serverKey)
                    val dismissed = store.dismissed(serverKey)
                    notice = awayNoticeOrNull(Transport.REMOTE, seen, seenNow, dismissed)
                }
            }
        }
    }

    /** Descarta el aviso vigente: lo borra de inmediato y guarda el descarte del servidor actual. */
    suspend fun dismiss() {
        // Cleared before the lock so peek stops returning it at once; without a server key the
        // dismissal is not stored.
        notice = null
        gate.withLock {
            notice = null
            val serverKey = store.serverKey() ?: return@withLock
            store.setDismissed(serverKey, true)
        }
    }

    /** Olvida el aviso vigente de inmediato. */
    fun forget() {
        notice = null
    }
}
