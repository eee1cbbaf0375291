package com.calrolia.tv.newserver

import com.calrolia.tv.setup.QrCode
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The setup link's QR code: the size each payload takes, the fixed patterns, and the error correction. */
class QrCodeTest {
    @Test
    fun aSetupLinkEncodesAtTheSmallestVersionWithItsFinderPatternsAndNothingTooLongEncodes() {
        val link = "http://192.168.1.20:8096/calrolia/setup"
        val qr = assertNotNull(QrCode.encode(link))
        assertEquals(17 + 4 * qr.version, qr.size)
        assertEquals(3, qr.version, "40 bytes need version 3 at level M")
        // A finder pattern in three corners: a dark ring, a light ring, a dark 3x3 centre.
        for ((ox, oy) in listOf(0 to 0, qr.size - 7 to 0, 0 to qr.size - 7)) {
            for (y in 0 until 7) for (x in 0 until 7) {
                val ring = maxOf(kotlin.math.abs(x - 3), kotlin.math.abs(y - 3))
                assertEquals(ring != 2, qr[ox + x, oy + y], "finder at ($ox,$oy) module ($x,$y)")
            }
        }
        // The timing row alternates between the finders, and the dark module is always dark.
        assertTrue((8 until qr.size - 8).all { qr[it, 6] == (it % 2 == 0) })
        assertTrue(qr[8, qr.size - 8])

        assertNotNull(QrCode.encode("x".repeat(QrCode.MAX_BYTES)))
        assertNull(QrCode.encode("x".repeat(QrCode.MAX_BYTES + 1)))
        assertNull(QrCode.encode(""))
    }

    @Test
    fun reedSolomonGivesTheStandardsWorkedExample() {
        // "HELLO WORLD" at 1-M: its 16 data codewords and the 10 error-correction codewords they carry.
        val data = intArrayOf(32, 91, 11, 120, 209, 114, 220, 77, 67, 64, 236, 17, 236, 17, 236, 17)
        assertContentEquals(intArrayOf(196, 35, 39, 119, 235, 215, 231, 226, 93, 23), QrCode.reedSolomon(data, 10))
    }
}
