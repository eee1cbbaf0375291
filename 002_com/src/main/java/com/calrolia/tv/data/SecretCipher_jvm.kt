package com.calrolia.tv.data

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.security.SecureRandom
import java.util.Base64
import java.util.EnumSet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// JVM cipher: AES-GCM with a random key kept in a per-user file.
// The sealed form is Base64(iv || ciphertext).
actual fun nativeSeal(plaintext: String): String {
    val cipher = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, secretKey) }
    // cipher.iv is the random IV generated at init (12 bytes by default); prefixing it lets
    // nativeOpen split at IV_BYTES. doFinal appends the 128-bit tag.
    val blob = cipher.iv + cipher.doFinal(plaintext.encodeToByteArray())
    return Base64.getEncoder().encodeToString(blob)
}

/**
 * Bad Base64, a blob shorter than IV_BYTES, a different key or a failed tag check all return null.
 */
actual fun nativeOpen(blob: String): String? = runCatching {
    val all = Base64.getDecoder().decode(blob)
    val iv = all.copyOfRange(0, IV_BYTES)
    val ciphertext = all.copyOfRange(IV_BYTES, all.size)
    Cipher.getInstance(TRANSFORM)
        .apply { init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv)) }
        .doFinal(ciphertext).decodeToString()
}.getOrNull()

private const val TRANSFORM = "AES/GCM/NoPadding"
private const val IV_BYTES = 12
private const val TAG_BITS = 128
private const val KEY_BYTES = 32

/** Key file in %APPDATA%\Navarre, or in the user's home directory when
 * APPDATA is not set. The directory is created if missing. */
private fun secretKeyFile(): Path {
    val dir = System.getenv("APPDATA") ?: System.getProperty("user.home")
    return File(File(dir, "Calrolia").apply { mkdirs() }, "calrolia-secret.key").toPath()
}

/**
 * Loaded on first seal or open, then reused for the rest of the process.
 */
private val secretKey: SecretKeySpec by lazy { loadOrCreateSecretKey() }

private fun loadOrCreateSecretKey(): SecretKeySpec {
    val path = secretKeyFile()
    val existing = runCatching { if (Files.exists(path)) Files.readAllBytes(path) else null }.getOrNull()
    // Only an exactly 32-byte file is reused. A missing, unreadable or other-sized file gets a new
    // key, and blobs sealed under the old key then open as null.
    if (existing != null && existing.size == KEY_BYTES) return SecretKeySpec(existing, "AES")

    val fresh = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
    // Best-effort persistence; the fresh key is used even if writing fails.
    runCatching {
        Files.write(path, fresh)
        restrictToOwner(path)
    }
    return SecretKeySpec(fresh, "AES")
}

/** Restrict the key file to its owner: 0600 where POSIX permissions are
 * supported, otherwise a single owner-only ACL entry. Best-effort; errors
 * are ignored. */
private fun restrictToOwner(path: Path) {
    runCatching {
        val posix: PosixFileAttributeView? =
            Files.getFileAttributeView(path, PosixFileAttributeView::class.java)
        if (posix != null) {
            Files.setPosixFilePermissions(
                path,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
            return
        }
        // No POSIX permissions (Windows): replace the ACL with one owner entry.
        val acl: AclFileAttributeView? =
            Files.getFileAttributeView(path, AclFileAttributeView::class.java)
        if (acl != null) {
            val owner = Files.getOwner(path)
            val entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                .build()
            // Replacing the whole list drops any inherited entries, leaving the owner as the sole
            // principal.
            acl.acl = listOf(entry)
        }
    }
}
