/*
 * Turns a title into placeholder parameters that come out the same every run. The title is hashed
 * with placeholderHash, and the hash seeds a Mulberry32 generator. Successive draws from it pick a
 * palette, a template and that template's geometry. Key art, quiet personal placeholders and
 * previews each hash the trimmed, upper-cased title. The quiet path also cleans the raw title for
 * display and picks a glyph from library and item metadata. Every value depends on the exact
 * sequence of draws, so the order of calls on the generator is part of the output.
 */
package com.calrolia.tv.ui.placeholder

import androidx.compose.ui.graphics.Color

/**
 * Takes ARGB literals as Long so the palette tables can list raw hex values; Compose's Color(Long)
 * reads each one as 0xAARRGGBB.
 */
private fun keyArtPalette(
    top: Long, bot: Long, fg: Long, accent: Long, deep: Long, text: Long, textDeep: Long,
) = KeyArtPalette(
    Color(top), Color(bot), Color(fg), Color(accent),
    Color(deep), Color(text), Color(textDeep),
)

/* ---------- 12-palette key-art library ---------- */
val KEY_ART_PALETTES: List<KeyArtPalette> = listOf(
    keyArtPalette(0xFF1A0C10, 0xFF0A0709, 0xFFE6DDE0, 0xFFCC1F3C, 0xFF050407, 0xFFF2F3F5, 0xFFF2F3F5),
    keyArtPalette(0xFF1D2A3C, 0xFF0B1017, 0xFFCFDAE8, 0xFF6F93B8, 0xFF05070B, 0xFFEEF2F7, 0xFFEEF2F7),
    keyArtPalette(0xFF17291E, 0xFF09120C, 0xFFDFE8DC, 0xFF5D9970, 0xFF050B07, 0xFFE4ECE2, 0xFFE4ECE2),
    keyArtPalette(0xFF2B2113, 0xFF100C06, 0xFFF0E6CF, 0xFFE3B341, 0xFF0A0704, 0xFFF4ECD9, 0xFFF4ECD9),
    keyArtPalette(0xFF0E2529, 0xFF06100F, 0xFFD3E6E4, 0xFF3FA3A0, 0xFF030B0B, 0xFFE2F0EE, 0xFFE2F0EE),
    keyArtPalette(0xFF251329, 0xFF0F0712, 0xFFE5D9EA, 0xFF9A63B8, 0xFF080510, 0xFFEEE4F2, 0xFFEEE4F2),
    keyArtPalette(0xFF2B150C, 0xFF120A05, 0xFFEFDFD0, 0xFFC9602F, 0xFF0B0603, 0xFFF4E7DA, 0xFFF4E7DA),
    keyArtPalette(0xFFD9D2C0, 0xFFC2B9A2, 0xFF4C463A, 0xFFA61B32, 0xFF201D20, 0xFF16151A, 0xFFECE5D4),
    keyArtPalette(0xFFA01430, 0xFF5E0D1D, 0xFFF0C9CE, 0xFFE3B341, 0xFF2A050F, 0xFFF6E9DC, 0xFFF6E9DC),
    keyArtPalette(0xFF171A21, 0xFF0A0B0E, 0xFFB9C0CC, 0xFF8791A3, 0xFF04050A, 0xFFE8EBF0, 0xFFE8EBF0),
    keyArtPalette(0xFF14202E, 0xFF0A1016, 0xFFC9D6E2, 0xFFD9A441, 0xFF060A10, 0xFFEDF2F6, 0xFFEDF2F6),
    keyArtPalette(0xFF241009, 0xFF0E0705, 0xFFF0D8C4, 0xFFE0512D, 0xFF080403, 0xFFF6E3D4, 0xFFF6E3D4),
)

/* ---------- 6-palette quiet library ---------- */
val QUIET_PALETTES: List<QuietPalette> = listOf(
    QuietPalette(Color(0xFF1D1C1A), Color(0xFF121110), Color(0xFFBEB6A8)),
    QuietPalette(Color(0xFF191C20), Color(0xFF0F1114), Color(0xFFAAB3BF)),
    QuietPalette(Color(0xFF181D18), Color(0xFF0E120E), Color(0xFFA9B5A4)),
    QuietPalette(Color(0xFF201719), Color(0xFF131012), Color(0xFFC0ABB1)),
    QuietPalette(Color(0xFF1E1A12), Color(0xFF12100A), Color(0xFFC0B294)),
    QuietPalette(Color(0xFF171B21), Color(0xFF0E1013), Color(0xFF9FB0C4)),
)

/** Index = template id 0..11. */
internal val TEMPLATE_TITLE_ZONE: List<TitleZone> = listOf(
    TitleZone.BOTTOM, // 0 HorizonSun
    TitleZone.BOTTOM, // 1 Orbit
    TitleZone.BOTTOM, // 2 Burst
    TitleZone.TOP,    // 3 NoirCone
    TitleZone.TOP,    // 4 Mountains
    TitleZone.TOP,    // 5 CityBars
    TitleZone.TOP,    // 6 Undersea
    TitleZone.TOP,    // 7 MapPath
    TitleZone.TOP,    // 8 Silhouette
    TitleZone.BOTTOM, // 9 Comet
    TitleZone.TOP,    // 10 Jags
    TitleZone.BOTTOM, // 11 Concentric
)

/** Index = template id 0..11; only template 0 uses the deep text colour. */
val TEMPLATE_DEEP_TEXT: List<Boolean> = List(12) { it == 0 }

/* ---------- hash + Mulberry32 draw order ---------- */

/** Deterministic 32-bit string hash, mixed per UTF-16 code unit and finalized with an avalanche step. */
fun placeholderHash(str: String): Int {
    // The string length is mixed into the starting state. Each UTF-16 unit is then xor'd in,
    // multiplied with wrapping Int arithmetic and rotated left by 13 bits.
    var h = 0x6a09e667 xor str.length
    for (ch in str) {
        h = h xor ch.code
        h *= -0x3361d2af
        h = (h shl 13) or (h ushr 19)
    }
    // The finalizing xor-shifts and wrapping multiplies let high and low bits affect each other
    // before the value is used as a seed.
    h = h xor (h ushr 16); h *= -0x7a143595
    h = h xor (h ushr 13); h *= -0x3d4d51cb
    h = h xor (h ushr 16)
    return h
}

/**
 * Anchored at the end and case-insensitive, so only one trailing extension is removed: "a.mp4.mkv"
 * loses only ".mkv".
 */
private val EXTENSION_REGEX = Regex("\\.(mp4|mkv|mov|avi|m4v|webm)$", RegexOption.IGNORE_CASE)

/**
 * Matched as substrings of the lower-cased library name, so a library called "Home Workouts"
 * counts.
 */
private val FITNESS_KEYWORDS = listOf("workout", "fitness", "exercise", "training")

/**
 * Appended before hashing so a preview's seed differs from the seed the same title gets for key
 * art or quiet placeholders.
 */
private const val PREVIEW_SALT = "#pv"

/**
 * Each speck takes four draws in argument order, because Kotlin evaluates arguments left to right.
 * n = 6 uses 24 draws, which shifts every later draw the caller makes.
 */
fun Mulberry32.specks(n: Int): List<Speck> =
    List(n) { Speck(nextF(), nextF(), 0.5f + nextF() * 0.9f, 0.2f + nextF() * 0.5f) }

/**
 * Derive all params for one item, fully deterministically. Every kind hashes
 * the trimmed, upper-cased title; Quiet additionally cleans the raw title for
 * display. [context] feeds the Quiet glyph derivation; it is ignored for
 * other kinds.
 */
fun derivePlaceholderParams(
    title: String,
    kind: PlaceholderKind,
    context: PlaceholderContext? = null,
): PlaceholderParams = when (kind) {
    // Only the quiet branch uses the raw title and the context; key art and preview hash the
    // normalized title alone, so " dune " and "Dune" get the same parameters.
    PlaceholderKind.KEY_ART -> deriveKeyArt(title.trim().uppercase())
    PlaceholderKind.PERSONAL_SIMPLE -> deriveQuiet(title, title.trim().uppercase(), context)
    PlaceholderKind.PERSONAL_PREVIEW -> derivePreview(title.trim().uppercase())
}

private fun deriveKeyArt(normalized: String): PlaceholderParams.KeyArt {
    // Draws happen in this order: palette, template, flip, then template geometry. Inserting or
    // reordering a draw changes the placeholder for every existing title.
    val r = Mulberry32(placeholderHash(normalized))
    val palette = KEY_ART_PALETTES[r.nextInt(KEY_ART_PALETTES.size)]
    // The bound 12 must match the entries of TEMPLATE_TITLE_ZONE and TEMPLATE_DEEP_TEXT and the
    // branches of deriveTemplateSpec, which are all indexed by this id.
    val template = r.nextInt(12)
    val flipped = r.nextBool(0.5)
    val spec = deriveTemplateSpec(template, r)
    return PlaceholderParams.KeyArt(palette, template, flipped, spec, normalized)
}

/**
 * Per-title geometry for one template. Draws from [r] in a fixed order, so the
 * same title always yields the same spec.
 */
private fun deriveTemplateSpec(template: Int, r: Mulberry32): TemplateSpec = when (template) {
    // Each value is a base plus a scaled draw: the first is 0.55 + 0.16 × nextF, so a draw of 0.5
    // gives 0.63.
    0 -> { // HorizonSun
        val hyF = 0.55f + r.nextF() * 0.16f
        val srM = 0.15f + r.nextF() * 0.13f
        val sxF = 0.22f + r.nextF() * 0.56f
        // When dip is true, syF is set to 0 without a draw. Dipping titles therefore use one fewer
        // value, and their glow lines read shifted draws.
        val dip = r.nextBool(0.4)
        val syF = if (dip) 0.0f else 0.24f + r.nextF() * 0.14f
        val glowCount = 2 + r.nextInt(3)
        val glow = List(glowCount) { TemplateSpec.HorizonSun.GlowLine(0.18f + r.nextF() * 0.3f, 3.4f + r.nextF() * 2.0f) }
        TemplateSpec.HorizonSun(hyF, srM, sxF, dip, syF, glow)
    }
    1 -> { // Orbit
        val cxF = 0.38f + r.nextF() * 0.24f
        val cyF = 0.30f + r.nextF() * 0.16f
        val prM = 0.12f + r.nextF() * 0.08f
        val specks = r.specks(6)
        val rings = 2 + r.nextInt(2)
        val rotDeg = -24f + r.nextF() * 48f
        val ang = r.nextF() * 6.283f
        TemplateSpec.Orbit(cxF, cyF, prM, specks, rings, rotDeg, ang)
    }
    2 -> { // Burst
        // Arguments are evaluated left to right, so their positional order is also the draw order.
        TemplateSpec.Burst(
            0.30f + r.nextF() * 0.40f, 0.26f + r.nextF() * 0.16f,
            12 + r.nextInt(8), r.nextF() * 6.283f, 2 + r.nextInt(2),
        )
    }
    3 -> { // NoirCone
        TemplateSpec.NoirCone(
            0.34f + r.nextF() * 0.32f, 0.20f + r.nextF() * 0.16f, r.nextF() - 0.5f,
        )
    }
    4 -> { // Mountains
        val moonLeft = r.nextBool(0.5)
        val moonYF = 0.28f + r.nextF() * 0.08f
        // Because of the trailing + 1, there are five or six back values and four or five front
        // values when nextInt(2) gives 0 or 1.
        val back = List(4 + r.nextInt(2) + 1) { r.nextF() }
        val front = List(3 + r.nextInt(2) + 1) { r.nextF() }
        val pines = List(2 + r.nextInt(3)) {
            TemplateSpec.Mountains.Tree(0.10f + r.nextF() * 0.80f, 0.74f + r.nextF() * 0.10f)
        }
        TemplateSpec.Mountains(moonLeft, moonYF, back, front, pines, 0.30f + r.nextF() * 0.40f)
    }
    5 -> { // CityBars
        val moonXF = 0.25f + r.nextF() * 0.50f
        val moonYF = 0.30f + r.nextF() * 0.10f
        val barCount = 6 + r.nextInt(5)
        // litIndex is drawn before the bars and bounded by barCount, so it indexes into the list
        // built next.
        val litIndex = r.nextInt(barCount)
        val bars = List(barCount) {
            TemplateSpec.CityBars.Bar(0.10f + r.nextF() * 0.34f, r.nextBool(0.4))
        }
        TemplateSpec.CityBars(moonXF, moonYF, bars, litIndex)
    }
    6 -> { // Undersea
        val rays = List(3 + r.nextInt(2)) {
            TemplateSpec.Undersea.Ray(
                0.05f + r.nextF() * 0.70f, 2.0f + r.nextF() * 6.0f,
                0.12f + r.nextF() * 0.20f, r.nextBool(0.5),
                3.0f + r.nextF() * 3.0f, 0.06f + r.nextF() * 0.07f,
            )
        }
        val bubbles = List(5 + r.nextInt(5)) {
            TemplateSpec.Undersea.Speck2(
                0.12f + r.nextF() * 0.76f, 0.20f + r.nextF() * 0.55f,
                0.8f + r.nextF() * 1.5f, 0.25f + r.nextF() * 0.30f,
            )
        }
        TemplateSpec.Undersea(rays, bubbles, 0.30f + r.nextF() * 0.40f, 0.30f + r.nextF() * 0.20f)
    }
    7 -> { // MapPath
        val contours = List(2 + r.nextInt(2)) {
            TemplateSpec.MapPath.Contour(
                0.20f + r.nextF() * 0.60f, 0.30f + r.nextF() * 0.45f,
                0.16f + r.nextF() * 0.20f, 0.11f + r.nextF() * 0.14f,
            )
        }
        val x1F = 0.12f + r.nextF() * 0.12f
        val y1F = 0.70f + r.nextF() * 0.12f
        val x2F = 0.60f + r.nextF() * 0.22f
        val y2F = 0.30f + r.nextF() * 0.12f
        TemplateSpec.MapPath(contours, x1F, y1F, x2F, y2F,
            0.05f + r.nextF() * 0.40f, 0.40f + r.nextF() * 0.20f,
            0.50f + r.nextF() * 0.40f, 0.55f + r.nextF() * 0.20f)
    }
    8 -> { // Silhouette
        val bandYF = 0.30f + r.nextF() * 0.15f
        val groundYF = 0.72f + r.nextF() * 0.06f
        val figureXF = 0.30f + r.nextF() * 0.40f
        val birds = List(1 + r.nextInt(3)) {
            TemplateSpec.Silhouette.Bird(0.15f + r.nextF() * 0.70f, 0.18f + r.nextF() * 0.20f)
        }
        TemplateSpec.Silhouette(bandYF, groundYF, figureXF, birds,
            0.15f + r.nextF() * 0.70f, 0.42f + r.nextF() * 0.14f)
    }
    9 -> { // Comet
        val specks = r.specks(7)
        TemplateSpec.Comet(specks, 0.58f + r.nextF() * 0.22f, 0.20f + r.nextF() * 0.15f,
            0.06f + r.nextF() * 0.20f, 0.55f + r.nextF() * 0.25f)
    }
    10 -> { // Jags
        val n = 4 + r.nextInt(3)
        // One more value than n is drawn, so n = 4 uses five draws.
        TemplateSpec.Jags(n, List(n + 1) { r.nextF() })
    }
    else -> { // Concentric (11)
        val cxF = 0.30f + r.nextF() * 0.40f
        val cyF = 0.36f + r.nextF() * 0.18f
        val n = 4 + r.nextInt(3)
        val stepM = 0.055f + r.nextF() * 0.020f
        // The last argument is drawn with bound n, the same count passed just before it.
        TemplateSpec.Concentric(cxF, cyF, n, stepM, r.nextInt(n))
    }
}

/**
 * Strips one trailing video extension, turns underscores into spaces, then trims. For example,
 * "_Beach_Day.mkv" becomes "_Beach_Day", then " Beach Day", then "Beach Day".
 */
fun cleanPersonalName(file: String): String =
    EXTENSION_REGEX.replace(file, "").replace('_', ' ').trim()

private fun deriveQuiet(rawTitle: String, normalized: String, context: PlaceholderContext?): PlaceholderParams.Quiet {
    // The palette comes from the normalized title while the displayed name comes from the raw one,
    // so case or surrounding spaces change only the display.
    val seed = placeholderHash(normalized)
    val r = Mulberry32(seed)
    val palette = QUIET_PALETTES[r.nextInt(QUIET_PALETTES.size)]
    val name = cleanPersonalName(rawTitle)
    // Falls back to "?" when the cleaned name has no letter or digit, as with "__.mkv", which
    // cleans to an empty name.
    val initial = name.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "?"
    return PlaceholderParams.Quiet(
        palette, false, initial,
        quietGlyphFor(context), name,
    )
}

private fun quietGlyphFor(context: PlaceholderContext?): QuietGlyph {
    val libName = context?.libraryName?.lowercase() ?: ""
    // Checks run in priority order: a fitness keyword wins over "concert", which wins over
    // "music". A library named "Concert Music" therefore gets TICKET.
    if (FITNESS_KEYWORDS.any { libName.contains(it) }) return QuietGlyph.DUMBBELL
    if (libName.contains("concert")) return QuietGlyph.TICKET
    if (libName.contains("music")) return QuietGlyph.NOTE
    // Collection type, and after it the normalized item kind, are consulted only when the library
    // name matches no keyword. FILM is the fallback.
    val collection = context?.collectionType?.trim()?.lowercase()
    if (collection == "music") return QuietGlyph.NOTE
    val type = normalizeItemKind(context?.itemType)
    if (type == "AUDIO" || type == "AUDIOBOOK") return QuietGlyph.NOTE
    return QuietGlyph.FILM
}

private fun derivePreview(normalized: String): PlaceholderParams.Preview {
    val seed = placeholderHash(normalized + PREVIEW_SALT)
    // ushr keeps the shifted seed non-negative, so the duration ranges from 90 to 9589 seconds, at
    // most "2:39:49". It depends only on the seed, not on the generator draws below.
    val durationSeconds = 90 + (seed ushr 3) % 9500
    val r = Mulberry32(seed)
    // Positional arguments are drawn in order, so reordering them would move values between
    // fields.
    return PlaceholderParams.Preview(
        0.10f + r.nextF() * 0.55f,
        0.20f + r.nextF() * 0.45f,
        0.30f + r.nextF() * 0.50f,
        -6f + r.nextF() * 12f,
        r.nextBool(0.5),
        24f + r.nextF() * 20f,
        20f + r.nextF() * 18f,
        0.55f + r.nextF() * 0.30f,
        30f + r.nextF() * 22f,
        24f + r.nextF() * 18f,
        r.nextF() * 0.30f,
        34f + r.nextF() * 16f,
        formatDuration(durationSeconds),
        seed xor 0x5f3759df,
    )
}

fun formatDuration(totalSeconds: Int): String {
    // Hours are shown only when nonzero. 3725 gives h = 1, m = 2, s = 5 and "1:02:05", while 125
    // gives "2:05" with the minutes unpadded.
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) {
        "$h:${padTwoDigits(m)}:${padTwoDigits(s)}"
    } else {
        "$m:${padTwoDigits(s)}"
    }
}

/**
 * Pads single digits to two, so 5 becomes "05"; values of 100 or more keep all their digits.
 */
private fun padTwoDigits(n: Int): String = n.toString().padStart(2, '0')
