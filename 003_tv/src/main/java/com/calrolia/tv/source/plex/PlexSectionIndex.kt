package com.calrolia.tv.source.plex

import com.calrolia.tv.model.BrowseSort

/**
 * The directory tree of a folder-browsable Plex section, rebuilt from the file paths of its nodes.
 *
 * Each node carries its file path (`Media/Part/file`); each section location is a root. A node
 * belongs to the directory that is its file's parent, if that directory lies strictly below a
 * location root. A directory becomes a folder when its subtree holds more than one node; chains of
 * directories holding a single node collapse, so such a node is listed at the nearest folder above.
 * Nodes at or outside a location root are listed at the section root.
 *
 * Built once from the flat node list; [entriesAt] then groups it without further fetching.
 */
class PlexSectionIndex(
    val libraryId: String,
    locations: List<String>,
    private val nodes: List<PlexMetadata>,
) {

    /**
     * A location such as "/" normalizes to empty and is dropped, so it never acts as a root.
     */
    private val locations: List<String> = locations
        .map { normalize(it) }
        .filter { it.isNotEmpty() }
        .distinct()
        // Longest first, so the most specific root matches a nested location.
        .sortedByDescending { it.length }

    /** parent directory of each node (indexed like [nodes]); "" = at or outside every location root */
    private val nodeDir: List<String> = nodes.map { dirOf(it) }

    /** first node index (server order) anywhere in a directory's subtree. */
    private val firstIndex: MutableMap<String, Int> = HashMap()

    /** number of nodes in each directory's subtree. */
    private val subtree: Map<String, Int> = HashMap<String, Int>().also { acc ->
        nodeDir.forEachIndexed { i, dir ->
            if (dir.isEmpty()) return@forEachIndexed
            var cur: String? = dir
            while (cur != null) {
                acc[cur] = (acc[cur] ?: 0) + 1
                // Nodes are visited in server order, so the first index recorded is the smallest
                // in that subtree.
                firstIndex.putIfAbsent(cur, i)
                cur = parentDir(cur)
            }
        }
    }

    /** directories holding more than one node, sorted and keyed by their parent ([ROOT] at the top). */
    private val childDirs: Map<String, List<String>> = buildMap<String, MutableList<String>> {
        subtree.keys.forEach { dir ->
            if ((subtree[dir] ?: 0) > 1) {
                // Directories directly under a location root have no parent here and are grouped
                // under ROOT.
                val level = parentDir(dir) ?: ROOT
                getOrPut(level) { mutableListOf() }.add(dir)
            }
        }
    }.mapValues { it.value.sorted() }

    /** the level-folder each node is listed at (collapsed past single-node chains). */
    private val nodeLevel: List<String> = nodeDir.map { dir ->
        if (dir.isEmpty()) return@map ROOT
        var level = ROOT
        // Walks from the topmost directory under the root down to the node's own directory and
        // stops at the first one holding a single node. E.g. /m/a holding 3 nodes and /m/a/b
        // holding 1 lists the node at /m/a.
        for (d in generateSequence(dir) { parentDir(it) }.toList().asReversed()) {
            if ((subtree[d] ?: 0) <= 1) break
            level = d
        }
        level
    }

    /** how many items each level-folder directly holds. */
    private val levelItemCount: Map<String, Int> = nodeLevel.groupingBy { it }.eachCount()

    val hasFolders: Boolean get() = childDirs.isNotEmpty()

    /**
     * True when [dirPath] is a folder, i.e. its subtree holds more than one node. The section root
     * ("") is never such a directory.
     */
    fun holdsDirectory(dirPath: String): Boolean {
        val d = normalize(dirPath)
        // Directories at or outside a root are never counted in subtree, so "" always gives false.
        return (subtree[d] ?: 0) > 1
    }

    /**
     * Entries to show at [level]: the items listed there and its child folders, honouring [sort].
     * On a name sort folders are merged into the items by name; otherwise all entries are ordered
     * by their server order key.
     */
    fun entriesAt(level: String, sort: BrowseSort): List<PlexLevelEntry> {
        val normalizedLevel = if (level == ROOT) ROOT else normalize(level)
        val items = nodes.indices
            .filter { nodeLevel[it] == normalizedLevel }
            .map { PlexLevelEntry.Item(nodes[it], it) }
        val folders = (childDirs[normalizedLevel].orEmpty())
            .map { PlexLevelEntry.Folder(it, it.substringAfterLast('/'), entryCountAt(it), firstIndex[it] ?: Int.MAX_VALUE) }
        // With no folders the items stay in node order, whatever the sort.
        if (folders.isEmpty()) return items
        return when (sort) {
            BrowseSort.NameAsc, BrowseSort.NameDesc ->
                mergeByName(items, folders, descending = sort == BrowseSort.NameDesc)
            else ->
                (items + folders).sortedBy { it.serverOrderKey }
        }
    }

    /** entries directly under [level] (held items + child folders) — the folder badge count. */
    private fun entryCountAt(level: String): Int = (levelItemCount[level] ?: 0) +
        (childDirs[level].orEmpty()).size

    /**
     * Fold [folders] into [items] by name. Each folder lands after the items whose sort key comes
     * strictly before its own; folders sharing a position are ordered by their own sort key.
     */
    private fun mergeByName(
        items: List<PlexLevelEntry.Item>,
        folders: List<PlexLevelEntry.Folder>,
        descending: Boolean,
    ): List<PlexLevelEntry> {
        val itemKeys = items.map { sortKey(it) }
        // With item keys [Apple, Cherry], a folder Banana counts one item ahead, so it lands at
        // position 1.
        val placed = folders
            .map { folder ->
                val key = sortKey(folder)
                // count only the items strictly ahead of the folder's name
                folder to itemKeys.count { before(it, key, descending) }
            }
            .sortedWith(
                compareBy<Pair<PlexLevelEntry.Folder, Int>> { it.second }.let { c ->
                    if (descending) c.thenByDescending { sortKey(it.first) } else c.thenBy { sortKey(it.first) }
                }
            )
        val out = items.toMutableList<PlexLevelEntry>()
        // Each earlier folder insert shifts later positions by one, so n is added; placed is
        // sorted by position, so the targets only grow. E.g. positions 1 and 1 with two items give
        // indexes 1 and 2.
        placed.forEachIndexed { n, (folder, at) ->
            out.add((at + n).coerceAtMost(out.size), folder)
        }
        return out
    }

    /** whether [a] comes strictly before [b] in the given name direction, ignoring case. */
    private fun before(a: String, b: String, descending: Boolean): Boolean {
        val c = a.compareTo(b, ignoreCase = true)
        return if (descending) c > 0 else c < 0
    }

    companion object {
        /** the section root — the flat (folder-free) entry point of a folder-browsable section. */
        const val ROOT = ""

        private val ARTICLES = listOf("The ", "A ", "An ")

        /** the string a [PlexLevelEntry] sorts by: its sort title (item) / name (folder), article-stripped. */
        fun sortKey(entry: PlexLevelEntry): String = when (entry) {
            is PlexLevelEntry.Item ->
                entry.meta.titleSort?.takeIf { it.isNotBlank() } ?: stripArticle(entry.meta.title.orEmpty())
            is PlexLevelEntry.Folder -> stripArticle(entry.title)
        }

        /** the A–Z rail bucket of a [PlexLevelEntry] under a name sort (`#` for anything else). */
        fun letterOf(entry: PlexLevelEntry): Char {
            val c0 = sortKey(entry).trim().firstOrNull()?.uppercaseChar()
            // Digits, punctuation and letters outside A–Z all fall into '#'.
            return if (c0 != null && c0 in 'A'..'Z') c0 else '#'
        }

        /**
         * Something must follow the article, so a bare "The " is kept; "The Office" becomes
         * "Office".
         */
        private fun stripArticle(raw: String): String =
            raw.trim().let { t ->
                ARTICLES.firstOrNull { a -> t.length > a.length && t.startsWith(a, ignoreCase = true) }
                    ?.let { t.substring(it.length).trim() } ?: t
            }

        fun normalize(path: String): String = path.replace('\\', '/').trimEnd('/')
    }

    /** parent directory of [meta]'s file, kept only if it lies strictly under a location root. */
    private fun dirOf(meta: PlexMetadata): String {
        val file = meta.media.firstOrNull()?.part?.firstOrNull()?.file?.let { normalize(it) }
        if (file.isNullOrEmpty()) return ROOT
        // The trailing slash keeps /media/tv2 from matching root /media/tv; roots are longest
        // first, so a nested location wins.
        val root = locations.firstOrNull { file.startsWith("$it/") } ?: return ROOT
        val parent = file.substringBeforeLast('/', "")
        // A file directly inside the root has a parent no longer than the root, so it is listed at
        // the section root.
        return if (parent.length <= root.length) ROOT else parent
    }

    /** the directory directly above [dir] (one real component), kept only within its location root. */
    private fun parentDir(dir: String): String? {
        val root = locations.firstOrNull { dir.startsWith("$it/") } ?: return null
        val parent = dir.substringBeforeLast('/', "")
        return if (parent.length <= root.length) null else parent
    }
}
