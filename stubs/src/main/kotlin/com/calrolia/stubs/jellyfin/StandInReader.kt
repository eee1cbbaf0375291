package com.calrolia.stubs.jellyfin
// The comic files of the stand-in's books library: real CBZ (zip), CBR (RAR4, stored entries) and
// scanned-PDF (one DCTDecode image per page) books, written from page images drawn here.

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Writes a CBR and a PDF book of three pages each under [dir]/comics. */
fun writeSampleComics(dir: File) {
    val pages = listOf(0xC0392B, 0x2980B9, 0x27AE60).mapIndexed { i, c -> comicPageJpeg(c, i + 1) }
    File(dir, "comics/Moon Dog 01.cbr").apply { parentFile.mkdirs() }
        .writeBytes(comicCbr(pages.mapIndexed { i, p -> "Moon Dog 01/%02d.jpg".format(i + 1) to p }))
    File(dir, "comics/Night Owl 01.pdf").writeBytes(comicPdf(pages.reversed()))
}

/** A page: [color] filled, with [number] white bars across its top so pages can be told apart. */
fun comicPageJpeg(color: Int, number: Int, width: Int = 300, height: Int = 450): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(color)
    g.fillRect(0, 0, width, height)
    g.color = Color.WHITE
    repeat(number) { g.fillRect(20, 20 + it * 30, width - 40, 16) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** A zip of [entries] (name to bytes), deflated. */
fun comicCbz(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        for ((name, bytes) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
}.toByteArray()

/** A RAR 4 archive of [entries] (name to bytes), each stored unpacked (method 0x30). */
fun comicCbr(entries: List<Pair<String, ByteArray>>): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00))
    out.write(rarBlock(0x73, 0, ByteArray(6)))
    for ((name, bytes) in entries) {
        val fileName = name.replace('/', '\\').toByteArray()
        val crc = CRC32().apply { update(bytes) }.value
        val fields = Le().int(bytes.size.toLong()).int(bytes.size.toLong()).byte(0).int(crc)
            .int(((2020L - 1980) shl 25) or (1L shl 21) or (1L shl 16)).byte(20).byte(0x30)
            .short(fileName.size).int(0x20).bytes(fileName).done()
        out.write(rarBlock(0x74, 0x8000, fields))
        out.write(bytes)
    }
    out.write(rarBlock(0x7B, 0x4000, ByteArray(0)))
    return out.toByteArray()
}

/** One RAR 4 block header: CRC16 (low half of the CRC32 of what follows it), type, flags, size, fields. */
private fun rarBlock(type: Int, flags: Int, fields: ByteArray): ByteArray {
    val body = Le().byte(type).short(flags).short(7 + fields.size).bytes(fields).done()
    val crc = CRC32().apply { update(body) }.value and 0xFFFF
    return Le().short(crc.toInt()).bytes(body).done()
}

private class Le {
    private val out = ByteArrayOutputStream()
    fun byte(v: Int) = apply { out.write(v and 0xFF) }
    fun short(v: Int) = apply { byte(v); byte(v shr 8) }
    fun int(v: Long) = apply { for (i in 0 until 4) byte((v shr (8 * i)).toInt()) }
    fun bytes(b: ByteArray) = apply { out.write(b) }
    fun done(): ByteArray = out.toByteArray()
}

/** A scanned-comic PDF: one page per JPEG in [jpegs], each page showing its image as a DCTDecode XObject. */
fun comicPdf(jpegs: List<ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    val offsets = sortedMapOf<Int, Int>()
    fun obj(num: Int, dict: String, stream: ByteArray? = null) {
        offsets[num] = out.size()
        out.write("$num 0 obj\n$dict".toByteArray(Charsets.ISO_8859_1))
        if (stream != null) {
            out.write("\nstream\n".toByteArray()); out.write(stream); out.write("\nendstream".toByteArray())
        }
        out.write("\nendobj\n".toByteArray())
    }
    out.write("%PDF-1.4\n".toByteArray())
    val pageNums = jpegs.indices.map { 3 + it * 3 }
    obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
    obj(2, "<< /Type /Pages /Kids [${pageNums.joinToString(" ") { "$it 0 R" }}] /Count ${jpegs.size} >>")
    jpegs.forEachIndexed { i, jpeg ->
        val image = ImageIO.read(jpeg.inputStream())
        val (w, h) = image.width to image.height
        val page = pageNums[i]
        obj(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${page + 2} 0 R >> >> /Contents ${page + 1} 0 R >>")
        val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
        obj(page + 1, "<< /Length ${content.size} >>", content)
        obj(page + 2, "<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
    }
    val size = offsets.lastKey() + 1
    val xref = out.size()
    val table = StringBuilder("xref\n0 $size\n0000000000 65535 f \n")
    for (n in 1 until size) table.append("%010d 00000 n \n".format(offsets.getValue(n)))
    table.append("trailer\n<< /Size $size /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    out.write(table.toString().toByteArray())
    return out.toByteArray()
}
