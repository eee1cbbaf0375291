package com.calrolia.tv.reach

/**
 * Almacén persistido, por servidor, de las bibliotecas vistas y del descarte del aviso.
 * `serverKey` devuelve null si no hay servidor conocido.
 */
interface AwayLibrariesStore {
    /**
     * A null key makes callers skip the store entirely for that call.
     */
    suspend fun serverKey(): String?
    suspend fun seen(serverKey: String): List<SeenLibrary>
    suspend fun saveSeen(serverKey: String, libraries: List<SeenLibrary>)
    suspend fun dismissed(serverKey: String): Boolean

    // Marca o desmarca el descarte del aviso del servidor.
    suspend fun setDismissed(serverKey: String, dismissed: Boolean)
}
