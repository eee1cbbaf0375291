package com.calrolia.tv.player

/**
 * Audio-language identity: folds ISO 639-1/639-2 codes to one canonical language, so that two codes
 * for the same language compare equal. Empty or undetermined codes never match a concrete language.
 */
object AudioLanguages {
    /**
     * Two codes are the same language exactly when they fold to the same entry. The entry's iso1
     * is what iso1() returns for them.
     */
    data class Language(val iso1: String, val others: List<String>, val name: String)

    // Canonical identities: ISO 639-1 code, the other codes that fold to it, and the English name.
    val ALL: List<Language> = listOf(
        Language("en", listOf("eng"), "English"),
        Language("es", listOf("spa"), "Spanish"),
        Language("fr", listOf("fre", "fra"), "French"),
        Language("de", listOf("ger", "deu"), "German"),
        Language("it", listOf("ita"), "Italian"),
        Language("pt", listOf("por"), "Portuguese"),
        Language("nl", listOf("dut", "nld"), "Dutch"),
        Language("pl", listOf("pol"), "Polish"),
        Language("ru", listOf("rus"), "Russian"),
        Language("ja", listOf("jpn"), "Japanese"),
        Language("ko", listOf("kor"), "Korean"),
        Language("zh", listOf("chi", "zho", "cmn", "yue"), "Chinese"),
        Language("sv", listOf("swe"), "Swedish"),
        Language("no", listOf("nor", "nob", "nno", "nb", "nn"), "Norwegian"),
        Language("da", listOf("dan"), "Danish"),
        Language("fi", listOf("fin"), "Finnish"),
        Language("cs", listOf("cze", "ces"), "Czech"),
        Language("hu", listOf("hun"), "Hungarian"),
        Language("el", listOf("gre", "ell"), "Greek"),
        Language("tr", listOf("tur"), "Turkish"),
        Language("ar", listOf("ara"), "Arabic"),
        Language("he", listOf("heb", "iw"), "Hebrew"),
        Language("hi", listOf("hin"), "Hindi"),
        Language("th", listOf("tha"), "Thai"),
        Language("uk", listOf("ukr"), "Ukrainian"),
        Language("ro", listOf("rum", "ron"), "Romanian"),
        Language("bg", listOf("bul"), "Bulgarian"),
        Language("hr", listOf("hrv"), "Croatian"),
        Language("sr", listOf("srp"), "Serbian"),
        Language("sk", listOf("slo", "slk"), "Slovak"),
        Language("sl", listOf("slv"), "Slovenian"),
        Language("vi", listOf("vie"), "Vietnamese"),
        Language("id", listOf("ind", "in"), "Indonesian"),
        Language("ms", listOf("may", "msa"), "Malay"),
        Language("fa", listOf("per", "fas"), "Persian"),
        Language("ca", listOf("cat"), "Catalan"),
        Language("is", listOf("ice", "isl"), "Icelandic"),
        Language("et", listOf("est"), "Estonian"),
        Language("lv", listOf("lav"), "Latvian"),
        Language("lt", listOf("lit"), "Lithuanian"),
        Language("ta", listOf("tam"), "Tamil"),
        Language("te", listOf("tel"), "Telugu"),
        Language("tl", listOf("tgl", "fil"), "Filipino"),
    )

    // Fold a code to its canonical, or null when unknown/undetermined, so two un-tagged codes are
    // never treated as the same concrete language. Region suffixes ("-US", "_BR") are ignored.
    fun of(code: String?): Language? {
        if (code == null) return null
        // The region is cut at the first '-' and then at the first '_', so " PT_br " and "pt-BR"
        // both become "pt", and "zh-Hant" becomes "zh".
        val c = code.trim().lowercase().substringBefore('-').substringBefore('_')
        // This check runs after the region is stripped, so a blank code and "und-US" both give
        // null.
        if (c in UNKNOWN) return null
        // The first match in list order wins. A concrete code that is not in the table also gives
        // null here.
        return ALL.firstOrNull { it.iso1 == c || c in it.others }
    }

    fun name(code: String?): String? = of(code)?.name

    // Do two codes refer to the same language? Known codes compare by canonical; two unknown codes
    // fall back to a trimmed, case-insensitive literal comparison, and empty/undetermined never matches.
    fun same(a: String?, b: String?): Boolean {
        // One known code and one unknown code never match, because la == lb then compares a
        // Language with null.
        val la = of(a)
        val lb = of(b)
        return when {
            la != null || lb != null -> la == lb
            else -> {
                // The fallback compares whole strings without stripping the region, so "xx-YY" and
                // "xx" differ. A null a never matches.
                val xa = a?.trim()?.lowercase() ?: return false
                if (undetermined(xa)) return false
                // A null b never matches a concrete a.
                xa == b?.trim()?.lowercase()
            }
        }
    }

    // A code reduced to a plain ISO 639-1 token: known languages fold to their canonical, a concrete
    // unknown passes through lowercased, and undetermined/blank codes give null.
    fun iso1(code: String?): String? {
        // Known codes lose their region, so "fra-CA" gives "fr".
        of(code)?.let { return it.iso1 }
        // An unknown code keeps any region suffix, so "xx-YY" gives "xx-yy".
        val c = code?.trim()?.lowercase() ?: return null
        return if (undetermined(c)) null else c
    }

    // An undetermined code, with or without a region ("und", "und-US").
    private fun undetermined(code: String) = code.substringBefore('-').substringBefore('_') in UNKNOWN

    // Sentinel/undetermined codes — never a concrete audio language, never matched to one.
    private val UNKNOWN = setOf("und", "mul", "zxx", "mis", "unk", "unknown", "")
}
