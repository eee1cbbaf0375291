@file:JvmName("MediaSourceFactoryKt")

package com.calrolia.tv.source

/** Whether [factory] registers [kind], without building any backend. */
fun registersBackend(factory: MediaSourceFactory, kind: BackendKind): Boolean {
    // Any other factory type counts as registering nothing, so this returns false.
    val registered = (factory as? RegistryMediaSourceFactory)?.registered
    return registered != null && kind in registered
}
