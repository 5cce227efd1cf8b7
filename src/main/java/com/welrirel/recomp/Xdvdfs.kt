/*
 * Reads files out of an XDVDFS disc image opened for random access. The constructor finds the
 * volume header by probing fixed offsets for a signature, then derives the partition base and the
 * root directory's sector and size. Every later read goes to base + sector * 2048. parseDir
 * decodes one directory table, find and listFiles walk directories breadth-first from the root,
 * and extract and extractAll copy file bytes out. Every method moves the position of the one
 * RandomAccessFile, so calls must not overlap, and close releases that file.
 */
package com.welrirel.recomp

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser minimal d'une image ISO au format XDVDFS.
 *
 * Point d'entree : signature "MICROSOFT*XBOX*MEDIA", suivie de 8 octets :
 * secteur + taille du dossier racine, en little-endian.
 */
class Xdvdfs(private val iso: File) : AutoCloseable {

    private companion object {
        const val SECTOR = 2048
        /**
         * Little-endian unsigned reads; masking with 0xff stops sign extension, so the bytes 0x34,
         * 0x12 give 0x1234.
         */
        fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
        fun u32(b: ByteArray, o: Int) =
            ((b[o].toLong() and 0xff)) or ((b[o + 1].toLong() and 0xff) shl 8) or
                    ((b[o + 2].toLong() and 0xff) shl 16) or ((b[o + 3].toLong() and 0xff) shl 24)
    }

    data class Entry(val name: String, val sector: Int, val size: Int, val isDir: Boolean)

    private val raf = RandomAccessFile(iso, "r")
    private val base: Long      // debut de la partition dans le fichier
    private val rootSector: Int
    private val rootSize: Int

    init {
        val sig = "MICROSOFT*XBOX*MEDIA".toByteArray(Charsets.US_ASCII)
        // Le header est au debut de la partition ; on cherche la signature aux emplacements connus
        // (0x10000 : image XDVDFS simple, header au secteur 32 du fichier).
        val candidates = longArrayOf(0x0FD90000L, 0x0FDA0000L, 0x02080000L, 0x10000L, 0L)
        var off = -1L
        for (c in candidates) {
            raf.seek(c)
            val h = ByteArray(sig.size)
            // Candidates are tried in order and the first match wins; a short read near the end of
            // the file simply rejects that candidate.
            if (raf.read(h) == sig.size && h.contentEquals(sig)) { off = c; break }
        }
        if (off < 0) {
            // The constructor is about to fail, so close() could never be called on this object;
            // the file is closed here instead.
            raf.close()
            throw IllegalArgumentException("XDVDFS partition not found (encrypted ISO?)")
        }
        // The header sits 0x10000 bytes into the partition, so a match at 0x02080000 gives base
        // 0x02070000 and a match at 0x10000 gives base 0.
        base = if (off >= 0x10000) off - 0x10000 else off

        // The root directory's sector and size are the two little-endian 32-bit values right after
        // the signature.
        raf.seek(off + sig.size)
        val foot = ByteArray(8)
        raf.readFully(foot)
        val bb = ByteBuffer.wrap(foot).order(ByteOrder.LITTLE_ENDIAN)
        rootSector = bb.int
        rootSize = bb.int          // uint32 -> kotlin Int (signe), OK pour < 2 Go
    }

    /** Parcourt le dossier (arbre binaire) et renvoie ses entrees. */
    private fun parseDir(sector: Int, size: Int): List<Entry> {
        raf.seek(base + sector.toLong() * SECTOR)
        val buf = ByteArray(size)
        raf.readFully(buf)
        val out = ArrayList<Entry>()
        // An iterative depth-first walk over the directory's binary tree; seen stops repeated or
        // cyclic child offsets from looping.
        val stack = ArrayDeque<Int>().apply { add(0) }
        val seen = HashSet<Int>()
        while (stack.isNotEmpty()) {
            val o = stack.removeLast()
            if (!seen.add(o)) continue
            // Each node has a 14-byte fixed header: left and right u16, sector and size u32, one
            // attribute byte and one name-length byte.
            if (o + 14 > size) continue
            val left = u16(buf, o); val right = u16(buf, o + 2)
            val entSector = u32(buf, o + 4).toInt(); val entSize = u32(buf, o + 8).toInt()
            val attr = buf[o + 12].toInt() and 0xff
            val nameLen = buf[o + 13].toInt()
            // A node rejected here loses its subtrees as well, because children are pushed only
            // after every check passes.
            if (nameLen == 0 || o + 14 + nameLen > size) continue
            val name = String(buf.copyOfRange(o + 14, o + 14 + nameLen), Charsets.US_ASCII)
            // nom imprimable ASCII standard
            if (!name.all { it.code in 32..126 }) continue
            out.add(Entry(name, entSector, entSize, isDir = (attr and 0x10) != 0))
            // Child links count 4-byte units, so left = 3 means byte offset 12; 0 means no child,
            // since offset 0 is the root node.
            if (left != 0 && left * 4 < size) stack.add(left * 4)
            if (right != 0 && right * 4 < size) stack.add(right * 4)
        }
        return out
    }

    /** Trouve un fichier par nom (insensible a la casse) dans tout l'arbre (ex. "default.xex"). */
    fun find(name: String): Entry? {
        val q = ArrayDeque<Pair<Int, Int>>()
        q.add(rootSector to rootSize)
        while (q.isNotEmpty()) {
            val (s, sz) = q.removeFirst()
            for (e in parseDir(s, sz)) {
                // Only file names are matched, in breadth-first order, so a match closer to the
                // root wins over a deeper file with the same name.
                if (e.isDir) q.add(e.sector to e.size) else if (e.name.equals(name, true)) return e
            }
        }
        return null
    }

    /** Extrait un fichier vers [dest] (cree les dossiers parents). */
    fun extract(entry: Entry, dest: File) {
        dest.parentFile?.mkdirs()
        raf.seek(base + entry.sector.toLong() * SECTOR)
        var remaining = entry.size
        dest.outputStream().use { out ->
            val buf = ByteArray(1 shl 20)
            while (remaining > 0) {
                val n = raf.read(buf, 0, minOf(remaining, buf.size))
                // The file may have been partly written when this throws.
                if (n <= 0) throw IllegalStateException("short read from ISO")
                out.write(buf, 0, n)
                remaining -= n
            }
        }
    }

    /** Liste tous les fichiers (chemin relatif, entry). */
    fun listFiles(): List<Pair<String, Entry>> {
        val res = ArrayList<Pair<String, Entry>>()
        val q = ArrayDeque<Triple<Int, Int, String>>()
        q.add(Triple(rootSector, rootSize, ""))
        while (q.isNotEmpty()) {
            val (s, sz, prefix) = q.removeFirst()
            for (e in parseDir(s, sz)) {
                val rel = if (prefix.isEmpty()) e.name else "$prefix/${e.name}"
                if (e.isDir) q.add(Triple(e.sector, e.size, rel)) else res.add(rel to e)
            }
        }
        return res
    }

    /** Extrait toute l'image ISO vers [destDir]. Les backslashes des noms sont remplaces par '_'. */
    fun extractAll(destDir: File, onProgress: (Int, Int, Long, Long) -> Unit = { _, _, _, _ -> }) {
        val files = listFiles()
        // Sizes are summed as Long so totals above Int range don't overflow.
        val bytesTotal = files.sumOf { (_, e) -> e.size.toLong() }
        var bytesDone = 0L
        val root = destDir.canonicalFile.toPath()
        files.forEachIndexed { i, (rel, e) ->
            val safe = rel.split('/').joinToString("/") { it.replace('\\', '_') }
            val target = File(destDir, safe)
            // Files whose path resolves outside destDir, for example through a ".." segment, are
            // skipped but still counted toward progress.
            if (target.canonicalFile.toPath().startsWith(root)) extract(e, target)
            bytesDone += e.size
            // Reports (files done, file count, bytes done, byte total) after each file, so the
            // last call always has bytesDone equal to bytesTotal.
            onProgress(i + 1, files.size, bytesDone, bytesTotal)
        }
    }

    override fun close() = raf.close()
}
