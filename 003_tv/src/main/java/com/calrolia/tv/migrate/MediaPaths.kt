package com.calrolia.tv.migrate

/**
 * Path helpers: filenames for matching and readable buckets for the report.
 */
object MediaPaths {

    /**
     * Groups each path under the first directory below the folders that all paths share.
     *
     * A file sitting directly in that shared folder gets [LIBRARY_ROOT]; when no path has
     * any directory at all, every path gets [NO_PATH].
     */
    fun bucketize(paths: List<String>): Map<String, String> {
        // Repeated paths collapse into one key.
        val components = paths.associateWith { path -> dirComponents(path) }
        val nonEmpty = components.values.filter { it.isNotEmpty() }
        if (nonEmpty.isEmpty()) return paths.associateWith { NO_PATH }

        var common = nonEmpty.first()
        for (c in nonEmpty.drop(1)) {
            var i = 0
            // This keeps only the leading folders every path shares. For "/lib/Movies/a.mkv" and
            // "/lib/TV/Show/b.mkv" the shared part is [lib], giving buckets "Movies" and "TV".
            while (i < common.size && i < c.size && common[i] == c[i]) i++
            common = common.take(i)
            if (common.isEmpty()) break
        }

        // When all paths share one folder, or there is only one path, every path gets
        // LIBRARY_ROOT. A path with no folder also gets LIBRARY_ROOT whenever another path has
        // one.
        return components.mapValues { (_, parts) ->
            parts.getOrNull(common.size) ?: LIBRARY_ROOT
        }
    }

    /** Directory names of [path], without the file itself. */
    private fun dirComponents(path: String): List<String> =
        // Accept both separators.
        path.replace('\\', '/').trimEnd('/').split('/').dropLast(1).filter { it.isNotBlank() }

    /** Last path segment, tolerating both `/` and `\`. */
    fun basename(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return path.replace('\\', '/').trimEnd('/').substringAfterLast('/').takeIf { it.isNotBlank() }
    }

    /** Lower-cased filename for case-insensitive matching. */
    fun basenameKey(path: String?): String? = basename(path)?.trim()?.lowercase()

    const val NO_PATH = "(no path)"
    const val LIBRARY_ROOT = "(library root)"
}
