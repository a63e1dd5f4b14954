/*
 * Tests WorkerService's index encoding and its file-time helper. genBackupIndex turns a
 * BackupIndex tree into bytes, and genIndexByData reads them back. The round trip must keep names,
 * backup names, part lists, nesting and the header fields. Bytes that are empty, foreign,
 * truncated or extended must throw IllegalArgumentException. getFileTimeCreate takes a raw
 * descriptor from an open file.
 */
package com.dordevex.vkbackup

import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class NativeLibTest {
    /**
     * A file entry holds its part numbers. A directory entry starts with a non-null tree, to which
     * the children are added.
     */
    private fun file(name: String, vararg parts: Int) = BackupEntity(name, false).apply { this.parts = parts }
    private fun dir(name: String, vararg ents: BackupEntity) = BackupEntity(name, true).apply { tree!!.addAll(ents) }

    /**
     * Renders a tree as nested brackets of name, backup_name and then children or parts. IntArray
     * parts are turned into a list so that the built tree and the decoded tree, whose parts come
     * back as ArrayList, give equal strings.
     */
    private fun show(t: List<BackupEntity>): String = t.joinToString(",", "[", "]") {
        "${it.name}|${it.backup_name}|" + (it.tree?.let(::show) ?: (it.parts as? IntArray)?.toList() ?: it.parts)
    }

    @Test
    fun indexRoundTrip() {
        val tree = arrayListOf(
            dir("content://tree/primary%3ADCIM", dir("Камера", file("IMG 1.jpg", 0), file("видео.mp4", 0, 1, 2)), dir("пусто")),
            dir("/sdcard/Музыка", file("a\tb\n.mp3", 2)))
        val index = BackupIndex(tree, "Мой бэкап").apply { count_parts = 3; data_time = 1_600_000_000_123; android_ver = 29 }

        val back = WorkerService.genIndexByData(WorkerService.genBackupIndex(index))

        assertEquals(listOf("Мой бэкап", 3, 1_600_000_000_123, 29),
            listOf(back.name, back.count_parts, back.data_time, back.android_ver))
        assertEquals(show(tree), show(back.tree))
        assertTrue(back.tree[0].tree!![0].tree!![1].parts is ArrayList<*>)
    }

    @Test
    fun bytesThatAreNoIndexThrow() {
        val good = WorkerService.genBackupIndex(BackupIndex(arrayListOf(dir("d", file("f", 1, 2))), "x"))
        // The last two inputs are a valid index minus its last byte and a valid index plus one
        // zero byte, so the reader must reject both a short length and an over-long one.
        for (bad in listOf(ByteArray(0), "not an index".toByteArray(), Random(1).nextBytes(300),
                good.copyOf(good.size - 1), good + 0))
            assertThrows(IllegalArgumentException::class.java) { WorkerService.genIndexByData(bad) }
    }

    @Test
    fun fileTimeFromDescriptor() {
        val before = System.currentTimeMillis()
        val f = File.createTempFile("time", ".txt").apply { writeText("x"); deleteOnExit() }
        f.setLastModified(978_307_200_000)   // an old modification time does not hide the creation
        val after = System.currentTimeMillis()

        val time = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use {
            WorkerService.getFileTimeCreate(it.fd)
        }

        // The result must fall within one second of the window around the file's creation, so it
        // reflects creation rather than the older modification time.
        assertTrue("$before <= $time <= $after", time in before - 1000..after + 1000)
    }
}
