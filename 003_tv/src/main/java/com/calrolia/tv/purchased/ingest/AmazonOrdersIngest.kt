package com.calrolia.tv.purchased.ingest

/**
 * Amazon's own "Digital Content Orders" export, turned into library-shaped
 * candidates.
 *
 * ## What it does NOT carry, and why that matters
 *
 * The export says nothing about whether a title is a series, so this adapter
 * can classify a title as a film or a show only from the title itself.
 *
 * ## The half that always stays the guest's
 *
 * Amazon lists EVERYTHING you bought: gift cards, subscriptions, software
 * keys, books. "Purchased" is not a film catalogue, so those exclude by RULE,
 * and what cannot be excluded by rule and cannot be typed from the row is
 * asked, never guessed.
 *
 * Parsing is pure and deterministic - same file, same candidates.
 */
object AmazonOrdersIngest {

  /** The columns the adapter needs, found by NAME. */
  val COLUMNS = listOf("ASIN", "Product Name", "Order Date")

  /**
   * An ASIN is ten upper-case alphanumerics. A row the export handed us
   * without one is unresolvable and gets flagged, not dropped or invented.
   */
  val ASIN = Regex("^[A-Z0-9]{10}$")

  /** The open form of a title page, built from the id alone. */
  const val DETAIL_URL_PREFIX = "https://app.primevideo.com/detail?gti="
  fun detailUrl(asin: String) = "$DETAIL_URL_PREFIX$asin"

  /** A title the export carries no name for. */
  val TITLELESS = setOf("", "not applicable", "n/a")

  class DenyRule(val id: String, val why: String, patterns: List<String>) {
    val regexes = patterns.map { Regex(it, RegexOption.IGNORE_CASE) }
  }

  /**
   * Excluded BY RULE, matched against the title. An exclusion is a rule
   * Calrolia holds, not one it asks.
   */
  val DENY_RULES = listOf(
    DenyRule(
      "gift-card-or-game-code", "a gift card, prepaid balance, or a console or game redemption code",
      listOf(
        "\\bgift\\s?cards?\\b", "\\[[^\\]]*\\bdigital code\\b[^\\]]*\\]", "\\bxbox\\b", "\\bplaystation\\b",
        "\\bpsn\\b", "\\bnintendo\\b", "\\bsteam (?:key|wallet|gift)\\b", "\\bgame pass\\b", "\\bprepaid\\b"
      )
    ),
    DenyRule(
      "subscription-or-membership", "a recurring plan or membership fee - a service, not a title you own",
      listOf(
        "\\bmemberships?\\b", "\\bsubscriptions?\\b", "\\bpremium[-\\s]?plus\\b", "\\bnon[-\\s]?member\\b",
        "\\balc plan\\b", "\\bkindle unlimited\\b", "\\bmusic unlimited\\b",
        "\\bchannel subscription\\b", "\\bmonthly (?:plan|fee)\\b", "\\bannual (?:plan|fee)\\b", "\\baudible\\b"
      )
    ),
    DenyRule(
      "software-or-licence", "downloadable software or a licence key",
      listOf(
        "\\bturbotax\\b", "\\btax (?:software|return|prep)\\b", "\\bquickbooks\\b", "\\bquicken\\b",
        "\\bantivirus\\b", "\\bnorton\\b", "\\bmcafee\\b", "\\bmicrosoft (?:365|office)\\b",
        "\\boffice 365\\b", "\\[[^\\]]*\\bdownload\\]", "\\[old version\\]"
      )
    ),
    DenyRule(
      "book-audiobook-or-periodical", "a book, audiobook, comic, or magazine issue",
      listOf(
        "\\baudiobook\\b", "\\bunabridged\\b", "\\babridged\\b", "\\bkindle\\b", "\\bpaperback\\b",
        "\\bhardcover\\b", "\\be-?book\\b", "\\bbook\\s+\\d+\\b", "\\ba novel\\b", "\\bmagazine\\b",
        "\\bnewsstand\\b", "\\bissues?\\s+\\d+\\b"
      )
    )
  )

  /** A series only says so in its NAME here, so classification reads the title. */
  val SERIES_MARKERS = listOf(
    "\\bseasons?\\s*\\d+\\b", "\\bseasons?\\b", "\\bcomplete series\\b", "\\bepisodes?\\b", "\\bminiseries\\b"
  )
  val SERIES_REGEXES = SERIES_MARKERS.map { Regex(it, RegexOption.IGNORE_CASE) }

  fun kindOf(title: String, markers: List<Regex> = SERIES_REGEXES): String =
    if (markers.any { it.containsMatchIn(title) }) "show" else "movie"

  data class Result(
    val candidates: List<PurchasedImport.Candidate>,
    /** Why rows were left out, in words the guest reads. */
    val skipped: List<String>
  )

  /** Per-ASIN state collected while the file is read. */
  private class Acc(val id: String) {
    var title: String = ""
    var day: String? = null
    val days = HashSet<String>()
    var rawRows = 0
  }

  fun parse(
    text: String,
    rules: List<DenyRule> = DENY_RULES,
    markers: List<String> = SERIES_MARKERS,
    titleless: Set<String> = TITLELESS
  ): Result {
    val skipped = ArrayList<String>()
    val acc = LinkedHashMap<String, Acc>()
    val order = ArrayList<String>()
    var ix: Map<String, Int>? = null
    var widest = 0
    var refused = false

    // The first row handed over is taken as the header. Once the file is refused, every later row
    // is ignored, so the result holds no candidates and a single skipped message.
    Csv.forEachRow(text) { row, line ->
      if (refused) return@forEachRow
      val header = ix
      if (header == null) {
        // The header is found by NAME, never position. An export missing any
        // column the decision needs is refused whole rather than read with
        // the wrong columns.
        val found = COLUMNS.associateWith { name -> row.indexOfFirst { it.trim() == name } }
        val lacking = found.filterValues { it < 0 }.keys
        if (lacking.isNotEmpty()) {
          skipped += "this is not a Digital Content Orders export: no " +
            lacking.joinToString(", ") + " column"
          refused = true
        } else {
          ix = found
          // The highest column index the adapter reads. With ASIN at 0, Product Name at 3 and
          // Order Date at 5, this is 5.
          widest = found.values.maxOrNull() ?: 0
        }
        return@forEachRow
      }
      // A row must have more cells than that index so every lookup stays in bounds: with a widest
      // index of 5, a row needs at least six cells.
      if (row.size <= widest) {
        skipped += "line $line of your export is too short to be an order and was left out"
        return@forEachRow
      }
      fun col(name: String) = row[header.getValue(name)].trim()
      // Upper-casing lets a lower-case id pass the ASIN check and merge with its upper-case rows.
      val asin = col("ASIN").uppercase()
      val title = col("Product Name")
      val day = dayOf(col("Order Date"))
      // Rows are grouped by id, and order keeps ids in the order they first appear. Rows with a
      // blank ASIN all share the one "" entry.
      val a = acc.getOrPut(asin) { Acc(asin).also { order += asin } }
      // A title never un-names itself: an empty or nameless title is replaced
      // by the first real name seen under this id.
      if (a.title.isEmpty() || (a.title.lowercase() in titleless && title.lowercase() !in titleless)) {
        // An empty incoming title never overwrites. A placeholder such as "n/a" can still fill an
        // empty slot and is later replaced by a real name.
        if (title.isNotEmpty()) a.title = title
      }
      if (day != null) {
        a.days += day
        // Keeps the earliest day. Plain string comparison is enough because yyyy-MM-dd sorts the
        // same way as dates: "2021-03-04" < "2021-11-02".
        a.day = a.day?.let { if (day < it) day else it } ?: day
      }
      a.rawRows += 1
    }

    // Markers are compiled on each call so a caller can pass its own list.
    val markerRegexes = markers.map { Regex(it, RegexOption.IGNORE_CASE) }
    val candidates = order.map { id ->
      val a = acc.getValue(id)
      // Distinct order days when the export dated them, raw rows otherwise.
      val orders = if (a.days.isEmpty()) a.rawRows else a.days.size
      classify(a, orders, rules, markerRegexes, titleless)
    }
    return Result(candidates, skipped)
  }

  /** Decides one ASIN's verdict from everything collected under it. */
  private fun classify(
    a: Acc,
    orders: Int,
    rules: List<DenyRule>,
    markers: List<Regex>,
    titleless: Set<String>
  ): PurchasedImport.Candidate {
    val asin = a.id
    val title = a.title

    fun candidate(
      asin: String, title: String, kind: String,
      verdict: PurchasedImport.Verdict, rule: String, note: String
    ) = PurchasedImport.Candidate(
      asin,
      "amazon",
      kind,
      // A nameless title is passed on empty, not as its placeholder.
      if (title.lowercase() in titleless) "" else title,
      // The id again, only where it is a real ASIN.
      if (ASIN.matches(asin)) asin else null,
      a.day,
      verdict,
      // Whichever rule decided the row travels with it.
      rule,
      note,
      orders
    )

    // The order of the checks matters. A bad id wins over everything, and a nameless title is
    // never matched against the rules. Excluded rows are always given the kind "movie"; only a row
    // that needs a ruling is typed from its title.
    return when {
      // No usable Amazon id, so there is nothing to open.
      !ASIN.matches(asin) -> candidate(asin, title, "movie", PurchasedImport.Verdict.MALFORMED, "malformed-id", "this row carries no usable Amazon id, so there is nothing to open")

      title.lowercase() in titleless -> candidate(asin, title, "movie", PurchasedImport.Verdict.NEEDS_TITLE, "title-absent", "your export carries no name for this one - type what it is, or leave it out")

      else -> {
        // When several rules match, the first in list order supplies the reported id.
        val excluded = rules.firstOrNull { rule -> rule.regexes.any { it.containsMatchIn(title) } }
        if (excluded != null) candidate(asin, title, "movie", PurchasedImport.Verdict.EXCLUDED, excluded.id, "left out: this looks like ${excluded.why}")
        else candidate(asin, title, kindOf(title, markers), PurchasedImport.Verdict.NEEDS_RULING, "no-rule-resolved", "an Amazon purchase Calrolia cannot classify on its own - is this a film or a show you own?")
      }
    }
  }

  /**
   * The day part of a stamp, as `yyyy-MM-dd`. Anything that does not start
   * with such a day yields no date.
   */
  private fun dayOf(raw: String): String? {
    val s = raw.trim()
    if (s.length < 10) return null
    // "2023-07-14T10:00:00Z" yields "2023-07-14". An empty or shorter stamp has already returned
    // null.
    val d = s.substring(0, 10)
    if (d[4] != '-' || d[7] != '-') return null
    if (d.count { it.isDigit() } != 8) return null
    return d
  }
}
