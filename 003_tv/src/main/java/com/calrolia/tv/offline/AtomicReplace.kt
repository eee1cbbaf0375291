/*
 * Atomically moves a file onto its target, replacing any file already there.
 */
package com.calrolia.tv.offline

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object AtomicReplace {
    fun move(from: File, to: File): Boolean {
        Files.move(
            from.toPath(),
            to.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        // Failures throw rather than return false, so true only means the move finished.
        return true
    }
}
