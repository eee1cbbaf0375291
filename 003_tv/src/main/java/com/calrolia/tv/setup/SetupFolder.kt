package com.calrolia.tv.setup

/**
 * One folder that may become a library, with the tally that lets the screen group and suggest it.
 *
 * @property name the folder's display name
 * @property path the folder's path
 * @property videoFiles video files counted in the folder
 * @property audioFiles the same, for audio
 * @property bookFiles the same, for e-books
 * @property photoFiles the same, for photographs
 * @property artworkFiles cover art, posters and other images kept alongside the media
 * @property otherFiles files of no recognised class
 * @property hasSeasonFolders true when the folder holds season-style subfolders
 * @property sampled how many files were walked for this row
 * @property truncated true when this folder's walk was cut short
 * @property existingLibrary the name of a library that already catalogues this folder, else null
 */
data class SetupFolder(
    val name: String,
    val path: String,
    val videoFiles: Int = 0,
    val audioFiles: Int = 0,
    val bookFiles: Int = 0,
    val photoFiles: Int = 0,
    val artworkFiles: Int = 0,
    val otherFiles: Int = 0,
    val hasSeasonFolders: Boolean = false,
    val sampled: Int = 0,
    val truncated: Boolean = false,
    val existingLibrary: String? = null,
    val skipped: String? = null,
    val unnamedFiles: Int? = null,
) {
    /** The files worth grouping or catalogueing by, as opposed to art and other hitchhikers. */
    val mediaFiles: Int
        get() = videoFiles + audioFiles + bookFiles + photoFiles

    /**
     * Whether the videos are a population of their own: three or more, or at least a quarter of
     * the media files. When they are, photographs get no vote in [dominantClass].
     */
    val hasVideoPopulation: Boolean
        get() = videoFiles >= 3 ||
            (videoFiles > 0 && videoFiles * 4 >= mediaFiles)

    /** The class a folder is grouped under; ties go to video, then audio, then books. */
    val dominantClass: MediaContentClass
        get() {
            // Art and other files alone never give a class here.
            if (mediaFiles == 0) return MediaContentClass.NONE
            // With 1 video and 5 photos, 4 < 6, so photos vote 5 and win; with 2 videos and 5
            // photos, 8 >= 7, so photos get no vote.
            val photoVotes = if (hasVideoPopulation) 0 else photoFiles
            return when {
                // Using >= lets ties fall to the earlier branch: video, then audio, then books,
                // then photos.
                videoFiles >= audioFiles && videoFiles >= bookFiles &&
                    videoFiles >= photoVotes -> MediaContentClass.VIDEO
                audioFiles >= bookFiles && audioFiles >= photoVotes ->
                    MediaContentClass.AUDIO
                bookFiles >= photoVotes -> MediaContentClass.BOOKS
                else -> MediaContentClass.PHOTOS
            }
        }

    /** A simpler grouping that counts artwork as photographs and ignores [hasVideoPopulation]. */
    val naiveDominantClassCountingArtworkAsPhotos: MediaContentClass
        get() {
            // Artwork counts as photographs here: 1 video with 2 posters gives PHOTOS, where
            // dominantClass gives VIDEO.
            val photos = photoFiles + artworkFiles
            // Artwork alone yields PHOTOS here rather than NONE.
            if (videoFiles + audioFiles + bookFiles + photos == 0) return MediaContentClass.NONE
            return when {
                // Ties break in the same order as in dominantClass.
                videoFiles >= audioFiles && videoFiles >= bookFiles &&
                    videoFiles >= photos -> MediaContentClass.VIDEO
                audioFiles >= bookFiles && audioFiles >= photos -> MediaContentClass.AUDIO
                bookFiles >= photos -> MediaContentClass.BOOKS
                else -> MediaContentClass.PHOTOS
            }
        }
}
