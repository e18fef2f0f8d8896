/*
 * Stand-in for real station files (songs and artwork can't be shipped): a tiny valid MP3 (about two
 * seconds of silent MPEG-1 Layer III frames, enough for Media3's Mp3Extractor and the fake decoder
 * Host registers) and a tiny valid PNG.
 */
package com.sollerix.host

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object Stations {
    fun mp3(file: File) {
        // Header FF FB 10 C0: MPEG-1 Layer III, no CRC, 32 kbit/s, 44.1 kHz, mono; 104-byte frames.
        val frame = ByteArray(104).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x10; it[3] = 0xC0.toByte() }
        file.outputStream().use { out -> repeat(77) { out.write(frame) } }
    }

    fun png(file: File) {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file)
    }
}
