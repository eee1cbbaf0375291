package com.calrolia.tv.purchased

import com.calrolia.tv.purchased.ingest.PurchasedImport
import com.calrolia.tv.settings.StoreWallOptIn
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The purchase list kept on this device: the `catalog.json` an import or the computer on the LAN
 * gave, the walls switched on here, and the remembered address of that computer. One folder,
 * [dir], one file each.
 */
class PurchasedLedger(private val dir: File) {

    /** One title of the list, under its wall. */
    data class Entry(val wall: PurchasedWalls.PurchasedWall, val title: String, val storeId: String, val watchUrl: String?) {
        /** The card id: the source's prefix and the store id, so [PurchasedWalls.isPurchasedCardId] knows it. */
        val cardId: String get() = wall.source.cardPrefix + storeId
    }

    /** The list as read from [catalogJson]: its titles and each source's harvest date. */
    class Parsed(val entries: List<Entry>, val dates: Map<String, String>)

    private val catalogFile get() = File(dir, "catalog.json")
    private val wallsFile get() = File(dir, "walls")
    private val addressFile get() = File(dir, "address")

    /** The titles kept here, in no set order; empty before any list came in. */
    fun entries(): List<Entry> = read().entries

    /** Harvest dates per source and title counts per wall. */
    fun snapshot(): PurchasedSnapshot {
        val parsed = read()
        return PurchasedSnapshot(parsed.dates, parsed.entries.groupingBy { it.wall.id }.eachCount())
    }

    /** The walls switched on on this device. */
    fun enabledWalls(): Set<String> =
        if (wallsFile.exists()) wallsFile.readLines().map { it.trim() }.filter(PurchasedWalls::isWallId).toSet() else emptySet()

    fun setWall(wallId: String, on: Boolean) {
        require(PurchasedWalls.isWallId(wallId)) { "No wall $wallId" }
        val next = if (on) enabledWalls() + wallId else enabledWalls() - wallId
        write(wallsFile, next.joinToString("\n"))
    }

    /** One switch per wall, in offer order. */
    fun optIns(): List<StoreWallOptIn> {
        val on = enabledWalls()
        return PurchasedWalls.ALL.map { StoreWallOptIn(it.id, it.label, it.id in on) }
    }

    fun purchaseListAddress(): String? = addressFile.takeIf { it.exists() }?.readText()?.trim()?.ifEmpty { null }

    /** Remembers the address a list was fetched from, for the next fetch. */
    fun savePurchaseListAddress(address: String) = write(addressFile, address.trim())

    /**
     * Takes in a `catalog.json`: its sources replace what the kept list holds from those sources,
     * the other sources stay. Returns how many titles it brought. A text that is not a catalog
     * throws, and the kept list is left as it was.
     */
    fun store(catalogJson: String): Int {
        val incoming = parse(catalogJson)
        val sources = incoming.entries.map { it.wall.source }.toSet() +
            incoming.dates.keys.mapNotNull(PurchasedWalls.PurchasedSource::byId)
        val old = read()
        val kept = old.entries.filter { it.wall.source !in sources }
        val dates = old.dates.filterKeys { PurchasedWalls.PurchasedSource.byId(it) !in sources } + incoming.dates
        write(catalogFile, render(kept + incoming.entries, dates))
        return incoming.entries.size
    }

    private fun read(): Parsed =
        if (catalogFile.exists()) runCatching { parse(catalogFile.readText()) }.getOrElse { Parsed(emptyList(), emptyMap()) }
        else Parsed(emptyList(), emptyMap())

    private fun write(file: File, text: String) {
        dir.mkdirs()
        // Written beside and moved over, so a reader never meets half a file.
        val tmp = File(dir, file.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) { file.delete(); check(tmp.renameTo(file)) { "Could not write ${file.name}" } }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()

        /**
         * Reads a `catalog.json` as [PurchasedImport.catalogJson] writes it. An item of an unknown
         * source or kind, without a title or an id, is left out; a text that is not a catalog throws.
         */
        fun parse(catalogJson: String): Parsed {
            val root = json.parseToJsonElement(catalogJson) as? JsonObject
                ?: throw IllegalArgumentException("Not a purchase list")
            val items = root[PurchasedImport.K_ITEMS] as? JsonArray ?: throw IllegalArgumentException("Not a purchase list: no items")
            val entries = items.mapNotNull { element: JsonElement ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val source = PurchasedWalls.PurchasedSource.byWireId(item.str(PurchasedImport.K_SOURCE)) ?: return@mapNotNull null
                val wall = PurchasedWalls.wallFor(source, item.str(PurchasedImport.K_KIND)?.lowercase() ?: "") ?: return@mapNotNull null
                val title = item.str(PurchasedImport.K_TITLE)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val id = (item.str(PurchasedImport.K_ASIN) ?: item.str(PurchasedImport.K_LOCAL_ID))?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // The same https rule the server's walls go by.
                val watch = PurchasedWalls.purchasedTitleOf(
                    mapOf(PurchasedWalls.PROVIDER_STORE to source.id, PurchasedWalls.PROVIDER_WATCH to (item.str(PurchasedImport.K_WATCH_URL) ?: "")),
                )?.watchUrl
                Entry(wall, title, id, watch)
            }.distinctBy { it.cardId }
            val dates = (root[PurchasedImport.K_SOURCES] as? JsonArray).orEmpty().mapNotNull { element ->
                val stamp = element as? JsonObject ?: return@mapNotNull null
                val id = PurchasedWalls.PurchasedSource.byWireId(stamp.str(PurchasedImport.K_ID))?.id ?: return@mapNotNull null
                stamp.str(PurchasedImport.K_HARVESTED_ON)?.let { id to it }
            }.toMap()
            return Parsed(entries, dates)
        }

        private fun render(entries: List<Entry>, dates: Map<String, String>): String = buildJsonObject {
            put(PurchasedImport.K_SCHEMA_VERSION, PurchasedImport.SCHEMA_VERSION)
            putJsonArray(PurchasedImport.K_SOURCES) {
                dates.forEach { (id, on) -> addJsonObject { put(PurchasedImport.K_ID, id); put(PurchasedImport.K_HARVESTED_ON, on) } }
            }
            putJsonArray(PurchasedImport.K_ITEMS) {
                entries.forEach { e ->
                    addJsonObject {
                        put(PurchasedImport.K_SOURCE, e.wall.source.id)
                        put(PurchasedImport.K_KIND, e.wall.kind)
                        put(PurchasedImport.K_TITLE, e.title)
                        put(if (e.wall.source == PurchasedWalls.PurchasedSource.AMAZON) PurchasedImport.K_ASIN else PurchasedImport.K_LOCAL_ID, e.storeId)
                        e.watchUrl?.let { put(PurchasedImport.K_WATCH_URL, it) }
                    }
                }
            }
        }.toString()
    }
}
