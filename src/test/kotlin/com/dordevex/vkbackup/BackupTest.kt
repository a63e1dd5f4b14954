/*
 * End-to-end backup tests: folders are added on the main screen, the backup runs in WorkerService,
 * and the documents that reach Host.vk are counted. A file sized past BACKUP_PART_SIZE makes the
 * first backup need two parts plus its index. A second run over the same folders ends with the
 * no-files text.
 */
package com.dordevex.vkbackup

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

class BackupTest : AppTest() {
    @Test
    fun foldersAreBackedUpInPartsWithTheirIndex() {
        val photos = Host.folder("Photos", "a/1.jpg" to "one", "a/b/2.jpg" to "two")
        val docs = Host.folder("Docs", "3.txt" to "three")
        // setLength alone gives the file its size, with no data written.
        RandomAccessFile(File(docs, "big.bin"), "rw").use { it.setLength(BackupVars.BACKUP_PART_SIZE + 4096) }
        try {
            val main = Host.backUp(photos, docs)
            val titles = Host.vk.docs.filter { it.ownerId == Host.user.id }.map { it.title }
            assertEquals(3, titles.size)
            assertEquals(2, titles.count { Regex("back_\\d+_[01]\\.zip").matches(it) })
            assertEquals("2", Host.server.waitStat(StatisticCodes.BACKUP_DONE)!!.second)
            // Drains every started activity until none is left.
            val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component!!.className }
            assertTrue(started.contains(ProgressActivity::class.java.name))

            Host.backUp(photos, docs, done = "Файлы для резервирования не обнаружены")
        } finally {
            // Removed even when an assertion fails.
            File(docs, "big.bin").delete()
        }
    }

    @Test
    fun backUpPressedTwiceRunsOneBackup() {
        // With done = null, backUp returns right after the press while the backup still runs.
        val main = Host.backUp(Host.folder("Docs", "1.txt" to "one"), done = null)
        main.findViewById<Button>(R.id.startBackup).performClick()
        Host.until { ShadowToast.getTextOfLatestToast() == "Нельзя запускать несколько задач одновременно!" }
        Host.until { Host.notified("Резервирование успешно завершено!") && !GlobalVars.PROCESS_WORK }
        // One part and one index: the second press started nothing.
        assertEquals(2, Host.vk.docs.count { it.ownerId == Host.user.id })
    }
}
