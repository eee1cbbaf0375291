package com.calrolia.tv.comics

/** What [ComicCoverExtractor] could do with an item. */
sealed interface CoverResult {
    /** A rendered cover. [crop] may be null. */
    data class Extracted(val jpeg: ByteArray, val crop: SpreadCrop?) : CoverResult {
        // Compare the image bytes by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            this === other || other is Extracted && jpeg.contentEquals(other.jpeg) && crop == other.crop

        /**
         * Agrees with equals: equal jpeg contents and equal crops give equal hashes, mixed as 31
         * times the jpeg hash plus the crop hash; a null crop adds 0.
         */
        override fun hashCode(): Int = 31 * jpeg.contentHashCode() + (crop?.hashCode() ?: 0)
    }

    /** Not a comic archive. This is not a failure and is never marked
     *  unreadable. */
    data object NotAComic : CoverResult

    /** No cover could be extracted; [reason] says why. The item is marked
     *  unreadable. */
    data class NoCover(val reason: String) : CoverResult

    /** A comic archive of [kind] this device cannot read. */
    data class NoReader(val kind: ComicKind, val reason: String) : CoverResult
}
