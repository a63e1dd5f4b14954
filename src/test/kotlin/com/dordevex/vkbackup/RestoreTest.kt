/*
 * Exercises the restore screen against the VK document stub. Each test makes backups through
 * Host.backUp, then opens RestoreActivity with its info dialog off and waits for the list to load.
 * It then acts on a row: showing damaged backups with their errors, renaming, deleting, restoring
 * with a cancel and a wrong password, and restoring into a folder chosen on ResolveActivity.
 * Backup documents are titled back_, then a timestamp, then either _index.zip for the index or a
 * part number such as _0.zip.
 */
package com.dordevex.vkbackup

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dordevex.vkbackup.stubs.StorageStub
import com.dordevex.vkbackup.stubs.VkStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

class RestoreTest : AppTest() {
    /**
     * Reassigned by every call to list(), so later lookups reach the screen opened most recently.
     */
    private lateinit var restore: RestoreActivity

    private fun list(): RecyclerView {
        // Switching infoRestore off keeps the restore help dialog from covering the list.
        Host.data().edit().putBoolean("infoRestore", false).apply()
        restore = Robolectric.buildActivity(RestoreActivity::class.java).setup().get()
        Host.until { restore.findViewById<View>(R.id.listProgress).visibility == View.GONE }
        return Host.layout(restore.findViewById(R.id.backupsList))
    }

    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * Only documents owned by the signed-in user are counted.
     */
    private fun docs() = Host.vk.docs.filter { it.ownerId == Host.user.id }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun listShowsEachBackupWithItsError() {
        // With only-new backups off, each of the four backups contains the file again, so each has
        // an index and at least one part.
        Host.data().edit().putBoolean("BackupOnlyNew", false).apply()
        val dir = Host.folder("Docs", "1.txt" to "one")
        Host.backUp(dir)
        // The first backup uses the password in place before this line. The next three use
        // "other", which stays set while listing, so the first can no longer be read.
        Host.data().edit().putString("backupPassword", "other").apply()
        repeat(3) { Host.backUp(dir) }
        // The second underscore-separated field of an index title is the backup's timestamp, used
        // below to pick out documents of one backup.
        val times = docs().filter { it.title.endsWith("_index.zip") }.map { it.title.split("_")[1] }
        Host.vk.docs.removeIf { it.title == "back_${times[1]}_0.zip" }
        val index = Host.vk.docs.indexOfFirst { it.title == "back_${times[2]}_index.zip" }
        // Keeps the id, owner and title but replaces the content with bytes that are no index.
        Host.vk.docs[index] = Host.vk.docs[index].run { VkStub.Doc(id, ownerId, title, "no index".toByteArray()) }

        val list = list()
        // Rows run newest first. The intact newest backup shows a name starting with "Backup: ".
        // Then come the backup with the broken index, the one missing part 0, and the first one,
        // made under the other password.
        assertEquals(listOf("Ошибка", "Ошибка", "Ошибка"), texts(list, R.id.name_dir).drop(1))
        assertTrue(texts(list, R.id.name_dir)[0].startsWith("Backup: "))
        assertEquals(listOf("Ошибка формата бэкапа", "Не все части бэкапа найдены", "Установленный пароль не подходит"),
            texts(list, R.id.path_dir).drop(1))
    }

    @Test
    fun renamedBackupIsListedUnderTheNewNameAndTheOldIndexIsGone() {
        Host.backUp(Host.folder("Docs", "1.txt" to "one"))
        val old = docs().single { it.title.endsWith("_index.zip") }
        list().getChildAt(0).findViewById<ImageView>(R.id.renameBackup).performClick()
        // The rename dialog's EditText is the first child of its custom view.
        val input = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        input.setText("Отпуск")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list reloads asynchronously, so it is laid out again on each check. The old index
        // document must be gone, while the user's document count stays at two.
        Host.until { texts(Host.layout(restore.findViewById(R.id.backupsList)), R.id.name_dir) == listOf("Отпуск") }
        assertFalse(Host.vk.docs.contains(old))
        assertEquals(2, docs().size)
    }

    @Test
    fun deletedBackupLeavesNoDocuments() {
        Host.backUp(Host.folder("Docs", "1.txt" to "one"))
        list().getChildAt(0).findViewById<ImageView>(R.id.deleteBackup).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The empty-list text appears once the backup is deleted, and no document of the user may
        // remain.
        Host.until { restore.findViewById<TextView>(R.id.listInfo).text == "Бэкапы не найдены" }
        assertEquals(0, docs().size)
    }

    @Test
    fun restoreBringsFilesBackCancelsAndRefusesAnotherPassword() {
        val docsDir = Host.folder("Docs", "a/1.txt" to "one", "a/b/2.txt" to "two")
        // big.bin is one part size plus 4096 bytes. It has markers at its start and two bytes
        // before the part boundary, so "edge" straddles the boundary. The restored file can match
        // only if the two parts are joined exactly.
        val big = File(docsDir, "a/big.bin")
        RandomAccessFile(big, "rw").use {
            it.setLength(BackupVars.BACKUP_PART_SIZE + 4096)
            it.write("start".toByteArray())
            it.seek(BackupVars.BACKUP_PART_SIZE - 2)
            it.write("edge".toByteArray())
        }
        val orig = File(StorageStub.root, "orig")
        try {
            Host.backUp(docsDir)
            // The original tree is moved aside for comparison, and an empty Docs is left for the
            // restore to fill.
            docsDir.renameTo(orig)
            docsDir.mkdir()

            list().getChildAt(0).performClick()
            // The stopWork command is sent once big.bin has begun to be written, so the first
            // restore is cut off partway through.
            Host.until { File(docsDir, "a/big.bin").length() > 0 }
            Host.service.onStartCommand(Intent(Host.app, WorkerService::class.java).setAction("stopWork"), 0, 0)
            Host.until { Host.notified("Восстановление отменено") }
            Host.until { !GlobalVars.PROCESS_WORK }

            // A longer stale file checks that the restore replaces existing content completely.
            // Files.mismatch returns -1 only for identical files.
            File(docsDir, "a/1.txt").writeText("an older and longer text")
            list().getChildAt(0).performClick()
            Host.until(120000) { Host.notified("Восстановление успешно завершено!") }
            for (path in listOf("a/1.txt", "a/b/2.txt", "a/big.bin"))
                assertEquals(-1L, Files.mismatch(File(orig, path).toPath(), File(docsDir, path).toPath()))

            val list = list()
            // The password is changed after the list is loaded, so the next restore fails on a
            // part with the password notice.
            Host.data().edit().putString("backupPassword", "other").apply()
            list.getChildAt(0).performClick()
            Host.until { Host.notified("Установленный пароль не подходит к части бэкапа") }
        } finally {
            orig.deleteRecursively()
            docsDir.deleteRecursively()
        }
    }

    @Test
    fun goneFolderIsRestoredIntoANewOneAndAnotherIsLeftOut() {
        val photos = Host.folder("Photos", "a/1.jpg" to "one")
        val docs = Host.folder("Docs", "2.txt" to "two")
        Host.backUp(photos, docs)
        photos.deleteRecursively()
        docs.deleteRecursively()

        list().getChildAt(0).performClick()
        // Both source folders are gone, so the restore screen starts ResolveActivity, which is
        // built here from that recorded intent.
        val resolve = Robolectric.buildActivity(ResolveActivity::class.java, shadowOf(restore).nextStartedActivity).setup().get()
        val items = Host.layout(resolve.findViewById(R.id.resolveList))
        // The first folder gets a new place through the picker and the second is dropped, after
        // which the done button becomes visible.
        items.getChildAt(0).findViewById<Button>(R.id.select_path).performClick()
        val chosen = Host.folder("New")
        Host.pick(resolve, chosen)
        items.getChildAt(1).findViewById<Button>(R.id.del_dir).performClick()
        assertEquals(View.VISIBLE, resolve.findViewById<Button>(R.id.done).visibility)
        resolve.findViewById<Button>(R.id.done).performClick()

        Host.until { Host.notified("Восстановление успешно завершено!") }
        assertEquals("one", File(chosen, "a/1.jpg").readText())
        // The dropped Docs folder is not recreated.
        assertFalse(docs.exists())
    }
}
