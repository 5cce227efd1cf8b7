/*
 * Builds a tiny plain XDVDFS image by hand and checks that Xdvdfs looks up names ignoring case,
 * lists files with their folder paths and extracts nested folders. writeImage is shared with
 * MainActivityTest.
 */
package com.welrirel.recomp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class XdvdfsTest {

    companion object {
        /** A small plain XDVDFS image, its volume descriptor at sector 32: [xexName] at the root and media/data.bin in a nested folder. */
        fun writeImage(file: File, xex: ByteArray, nested: ByteArray, xexName: String = "default.xex") {
            // 37 sectors of 2048 bytes: the descriptor is at 32, the root directory at 33, the
            // "media" folder at 34, and the file data at 35 and 36.
            val img = ByteBuffer.allocate(37 * 2048).order(ByteOrder.LITTLE_ENDIAN)
            img.position(32 * 2048)
            // After the magic text comes the root directory's sector (33) and its size in bytes
            // (2048).
            img.put("MICROSOFT*XBOX*MEDIA".toByteArray()).putInt(33).putInt(2048)
            fun entry(at: Int, right: Int, sector: Int, size: Int, attr: Int, name: String) {
                img.position(at)
                // Each entry holds left and right child offsets counted in 4-byte units, then the
                // data sector and size, then the attribute (0x10 marks a folder), the name length
                // and the name. Here right = 8 puts the child at byte 32.
                img.putShort(0).putShort(right.toShort()).putInt(sector).putInt(size)
                img.put(attr.toByte()).put(name.length.toByte()).put(name.toByteArray())
            }
            entry(33 * 2048, 8, 35, xex.size, 0, xexName)        // root: the xex, its right child at 32
            entry(33 * 2048 + 32, 0, 34, 2048, 0x10, "media")    // a folder in sector 34
            entry(34 * 2048, 0, 36, nested.size, 0, "data.bin")
            img.position(35 * 2048); img.put(xex)
            img.position(36 * 2048); img.put(nested)
            file.writeBytes(img.array())
        }
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun findsIgnoringCaseAndExtractsNestedFolders() {
        val iso = tmp.newFile("game.iso")
        writeImage(iso, byteArrayOf(1, 2, 3), byteArrayOf(9, 8))
        Xdvdfs(iso).use { x ->
            assertEquals(3, x.find("DEFAULT.XEX")?.size)
            assertEquals(listOf("default.xex", "media/data.bin"), x.listFiles().map { it.first })
            val out = tmp.newFolder("out")
            x.extractAll(out)
            assertArrayEquals(byteArrayOf(9, 8), File(out, "media/data.bin").readBytes())
        }
    }
}
