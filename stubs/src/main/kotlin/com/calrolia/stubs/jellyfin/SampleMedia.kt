// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file writes a small sample media folder: placeholder media files and plain solid-colour PNG artwork.
package com.calrolia.stubs.jellyfin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

private val SAMPLE_SUBTITLES = """
    1
    00:00:01,000 --> 00:00:04,000
    The last tram leaves at midnight.

    2
    00:00:05,000 --> 00:00:08,000
    Then we walk.
""".trimIndent() + "\n"

private val NIGHT_TRAM_NFO = """
    <movie>
      <plot>Two strangers ride the last tram across a sleeping city.</plot>
      <mpaa>PG-13</mpaa>
      <rating>7.4</rating>
      <genre>Drama</genre>
      <genre>Romance</genre>
      <uniqueid type="tmdb" default="true">310042</uniqueid>
      <uniqueid type="imdb">tt4150042</uniqueid>
      <actor><name>Ada Lind</name><role>Mira</role></actor>
      <actor><name>Tomas Berg</name><role>The Driver</role></actor>
      <director>Ines Hall</director>
    </movie>
""".trimIndent() + "\n"

/** Writes the sample folder under [dir]: films, a show with two seasons, music, photos and comics/books (an audiobook in parts among them). */
fun makeSampleMedia(dir: File) {
    val films = "films"
    placeholder("$films/Night Tram (2015)/Night Tram (2015).mp4", dir)
    png("$films/Night Tram (2015)/poster.png", dir, 0x2E4A7D)
    png("$films/Night Tram (2015)/backdrop.png", dir, 0x1B2B48, 640, 360)
    text("$films/Night Tram (2015)/Night Tram (2015).en.srt", dir, SAMPLE_SUBTITLES)
    text("$films/Night Tram (2015)/movie.nfo", dir, NIGHT_TRAM_NFO)
    // Two audio streams: the original English mix and a French dub.
    text("$films/Night Tram (2015)/Night Tram (2015).audio", dir, "eng 6 Original mix\nfre 2\n")
    text("$films/Night Tram (2015)/Night Tram (2015).chapters", dir, "0:00 Last stop\n12:00 The depot\n31:00 Night shift\n")
    // Its video's bitrate (8 Mbps): away from home it is more than the link may carry, so it is transcoded.
    text("$films/Night Tram (2015)/Night Tram (2015).bitrate", dir, "8000000\n")
    placeholder("$films/Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv", dir)
    png("$films/Paper Moon Garden (1999)/poster.png", dir, 0x7D5A2E)
    // A French image subtitle (PGS): the desktop player can't draw it, so the server burns it in.
    sup("$films/Paper Moon Garden (1999)/Paper Moon Garden (1999).fr.sup", dir)
    placeholder("$films/Quiet Harbour (2021).mp4", dir)
    // The subtitle provider's store (hidden from the libraries): what a subtitle search can find and download.
    text("$films/.subtitle-provider/Quiet Harbour (2021).en.srt", dir, SAMPLE_SUBTITLES)
    png("$films/Quiet Harbour (2021).png", dir, 0x2E7D5A)

    val show = "shows/Harbour Lights (2019)"
    png("$show/poster.png", dir, 0x5A2E7D)
    png("$show/backdrop.png", dir, 0x3A1E52, 640, 360)
    listOf("S01E01 - Arrival", "S01E02 - Low Tide", "S01E03 - Fog Bell").forEach { placeholder("$show/Season 1/Harbour Lights $it.mp4", dir) }
    listOf("S02E01 - New Moorings", "S02E02 - The Long Pier").forEach { placeholder("$show/Season 2/Harbour Lights $it.mp4", dir) }
    // Media segments (the intro and the credits) of the first season, as an intro-detection plugin would find them.
    listOf("S01E01 - Arrival", "S01E02 - Low Tide", "S01E03 - Fog Bell").forEach { text("$show/Season 1/Harbour Lights $it.segments", dir, "Intro 0:30 1:30\nOutro 20:30 22:00\n") }
    png("$show/Season 2/poster.png", dir, 0x7D2E5A)
    // Each episode's ids at TheTVDB and TMDB, in a Kodi-style .nfo beside it (what Trakt scrobbles it by).
    listOf("Season 1/Harbour Lights S01E01 - Arrival", "Season 1/Harbour Lights S01E02 - Low Tide", "Season 1/Harbour Lights S01E03 - Fog Bell", "Season 2/Harbour Lights S02E01 - New Moorings", "Season 2/Harbour Lights S02E02 - The Long Pier")
        .forEachIndexed { i, ep -> text("$show/$ep.nfo", dir, "<episodedetails>\n  <uniqueid type=\"tvdb\" default=\"true\">${7_100_001 + i}</uniqueid>\n  <uniqueid type=\"tmdb\">${1_900_001 + i}</uniqueid>\n</episodedetails>\n") }

    val artist = "music/The Placeholders"
    png("$artist/folder.png", dir, 0xB03A2E, 300, 300)
    png("$artist/Test Pattern (2020)/folder.png", dir, 0xD4AC0D, 300, 300)
    listOf("01 - Opening Tone", "02 - Sine Wave Blues", "03 - Closing Hum").forEach { placeholder("$artist/Test Pattern (2020)/$it.mp3", dir, 32 * 1024) }

    png("photos/Holiday 2023/beach.png", dir, 0xF0C674, 400, 300)
    png("photos/Holiday 2023/hills.png", dir, 0x5E8D3A, 400, 300)
    png("photos/Garden/rose.png", dir, 0xC0392B, 300, 400)

    val comic = File(dir, "comics/Space Cat 01.cbz").apply { parentFile.mkdirs() }
    ZipOutputStream(comic.outputStream()).use { zip ->
        listOf(0x34495E, 0x16A085, 0x8E44AD).forEachIndexed { i, color ->
            zip.putNextEntry(ZipEntry("page-%02d.png".format(i + 1)))
            zip.write(pngBytes(color, 600, 900))
            zip.closeEntry()
        }
    }
    png("comics/Space Cat 01.png", dir, 0x34495E)
    placeholder("comics/A Short Book (2010).pdf", dir, 4 * 1024, header = "%PDF-1.4\n")
    listOf("01 - Arrival", "02 - The Lamp", "03 - Storm").forEach { placeholder("comics/The Lighthouse Keeper (2018)/$it.mp3", dir, 32 * 1024) }
    placeholder("comics/Essays/Collected Notes.epub", dir, 4 * 1024, header = "PK")
    writeSampleComics(dir)
}

private fun target(rel: String, dir: File) = File(dir, rel).apply { parentFile.mkdirs() }

/** Deterministic filler bytes, so Range answers can be checked against the file. */
private fun placeholder(rel: String, dir: File, size: Int = 64 * 1024, header: String = "") {
    val head = header.toByteArray()
    target(rel, dir).writeBytes(ByteArray(size) { i -> if (i < head.size) head[i] else ((i * 31 + 7) % 251).toByte() })
}

/** The smallest PGS stream: one display set of a presentation segment and its end segment, at 1 s. */
private fun sup(rel: String, dir: File) {
    val pcs = byteArrayOf(0x07, 0x80.toByte(), 0x04, 0x38, 0x10, 0, 0, 0x80.toByte(), 0, 0, 0)
    fun segment(type: Int, data: ByteArray) = byteArrayOf(0x50, 0x47, 0, 0x01, 0x5F, 0x90.toByte(), 0, 0, 0, 0, type.toByte(), 0, data.size.toByte()) + data
    target(rel, dir).writeBytes(segment(0x16, pcs) + segment(0x80, ByteArray(0)))
}

private fun text(rel: String, dir: File, content: String) = target(rel, dir).writeText(content)

private fun png(rel: String, dir: File, color: Int, width: Int = 200, height: Int = 300) = target(rel, dir).writeBytes(pngBytes(color, width, height))

/** A solid colour with a darker band at the bottom, so posters can be told apart. */
private fun pngBytes(color: Int, width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(color)
    g.fillRect(0, 0, width, height)
    g.color = Color(color).darker()
    g.fillRect(0, height * 3 / 4, width, height / 4)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
