package com.calrolia.tv.source.emby

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Replaces a folder row that holds exactly one child with the non-folder item under it, keeping every row in its place. */
class EmbyFolderCollapse {

    /** The id of the leaf a folder collapses to, keyed by the folder's id. */
    private val childOf = ConcurrentHashMap<String, String>()

    /** The scope the cached ids belong to; a different scope clears the cache. */
    private var boundTo: EmbyScope? = null

    /** [rows] with every folder that is the only thing inside it answered by the item it leads to.
     *
     * A row keeps its place; rows that cannot be resolved stay as they are. */
    suspend fun apply(scope: EmbyScope, rows: List<EmbyItem>): List<EmbyItem> {
        rebind(scope)
        val candidates = rows.withIndex().filter { collapses(it.value) }
        if (candidates.isEmpty()) return rows

        val warm = LinkedHashMap<Int, String>() //row index to the leaf id already known for it
        val cold = ArrayList<IndexedValue<EmbyItem>>()
        for (c in candidates) childOf[c.value.id]?.let { warm[c.index] = it } ?: cold.add(c)

        val replacement = HashMap<Int, EmbyItem>() //row index to the item it becomes

        //One request for every folder resolved before.
        if (warm.isNotEmpty()) {
            // A failed lookup counts as no match, so every warm folder in this call is dropped
            // from the cache and descended again on the next call.
            val byId = runCatching { scope.rowsByIds(warm.values.toList().distinct()) }.getOrDefault(emptyList())
                .associateBy { it.id }
            for ((index, leafId) in warm) {
                val leaf = byId[leafId]
                //A leaf that no longer resolves is forgotten, so the folder is looked up again next time.
                if (leaf == null) childOf.remove(rows[index].id) else replacement[index] = leaf
            }
        }

        //Folders not seen before are descended, at most MAX_CONCURRENT at a time.
        if (cold.isNotEmpty()) {
            val resolved = coroutineScope {
                // Each batch waits for its slowest folder before the next batch starts, so at most
                // MAX_CONCURRENT requests are open.
                cold.chunked(MAX_CONCURRENT).flatMap { batch ->
                    batch.map { async { it.index to descend(scope, it.value) } }.awaitAll()
                }
            }
            for ((index, leaf) in resolved) {
                leaf?.let {
                    replacement[index] = it
                    // The cache maps the row's own folder to the final leaf, skipping any
                    // single-child folders in between.
                    remember(scope, rows[index].id, it.id)
                }
            }
        }

        // Returns the same list instance when nothing changed.
        if (replacement.isEmpty()) return rows
        return rows.mapIndexed { i, row -> replacement[i] ?: row }
    }

    /** The single non-folder item a folder collapses to, or null if there is none within [MAX_DEPTH] levels. */
    private suspend fun descend(scope: EmbyScope, folder: EmbyItem): EmbyItem? {
        var current = folder
        repeat(MAX_DEPTH) {
            // Anything that does not collapse further is the answer, including a folder with
            // several children or of another type.
            val child = runCatching { scope.singleChild(current.id) }.getOrNull() ?: return null //Empty, failed, or more than one child.
            if (!collapses(child)) return child
            current = child //Still a single-child folder: go one level deeper.
        }
        return null //Too deep: leave the folder as it is.
    }

    private fun EmbyScope.singleChild(parentId: String): EmbyItem? {
        val page = EmbyJson.decode(
            EmbyItemsPage.serializer(),
            conn.getJson(
                "/Users/" + userId + "/Items",
                buildList {
                    add("ParentId" to parentId)
                    add("Recursive" to "false")
                    addAll(EmbyCatalog.pairSort(listOf("SortName" to "Ascending")))
                    add("Fields" to "PrimaryImageAspectRatio,Path,ProductionYear,ChildCount,Container,Etag")
                    add("EnableUserData" to "true")
                    //Two rows are enough to tell whether there is only one.
                    add("Limit" to "2")
                },
            ),
        )
        // Null for zero items, and also for two, meaning more than one child.
        return page.items.singleOrNull()
    }

    private fun EmbyScope.rowsByIds(ids: List<String>): List<EmbyItem> {
        val page = EmbyJson.decode(
            EmbyItemsPage.serializer(),
            conn.getJson(
                "/Users/" + userId + "/Items",
                listOf(
                    "Ids" to ids.joinToString(","),
                    "Fields" to "PrimaryImageAspectRatio,Path,ProductionYear,ChildCount,Container,Etag",
                    "EnableUserData" to "true",
                    "Limit" to ids.size.toString(),
                ),
            ),
        )
        return page.items
    }

    @Synchronized
    private fun rebind(scope: EmbyScope) {
        // Compared by identity: an equal but distinct scope instance still clears the cache.
        if (boundTo === scope) return
        childOf.clear()
        boundTo = scope
    }

    @Synchronized
    private fun remember(scope: EmbyScope, folderId: String, childId: String) {
        // A leaf found under a scope that has since been replaced is not kept.
        if (boundTo !== scope) return
        //Keeps the cache bounded by starting over once it is full.
        if (childOf.size >= MAX_REMEMBERED) childOf.clear()
        childOf[folderId] = childId
    }

    companion object {
        /** The item type this server uses for plain folders. */
        const val DIRECTORY_KIND = "Folder"

        /**
         * Each new folder costs at most MAX_DEPTH requests.
         */
        const val MAX_DEPTH = 4

        /** How many folders are descended at once. */
        const val MAX_CONCURRENT = 6

        const val MAX_REMEMBERED = 4000

        /** A plain folder that reports exactly one child. */
        fun collapses(item: EmbyItem): Boolean =
            item.isFolder && item.childCount == 1 && DIRECTORY_KIND.equals(item.type, ignoreCase = true)
    }
}
