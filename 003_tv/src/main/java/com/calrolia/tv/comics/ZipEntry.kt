package com.calrolia.tv.comics

/** One member of a ZIP central directory. */
data class ZipEntry(
    val name: String,
    val compressionMethod: Int,
    val compressedSize: Long,
    val uncompressedSize: Long,
    val localHeaderOffset: Long,
)
