/*
 * Covers the main screen's folder list and its help dialog. Folders are added with the add button
 * and a picker, shown in a RecyclerView, written to dirs.txt and indexed by the service. Deleting
 * is refused while the backupStart flag is set. The help dialog appears on the first launch and
 * stays away after it is dismissed. It comes back when a backup is started, and again after the
 * settings screen's info button is used.
 */
package com.dordevex.vkbackup

import android.content.DialogInterface
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.dordevex.vkbackup.stubs.StorageStub
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    /**
     * Returns the latest dialog only while it is showing, so a dismissed or missing dialog reads
     * as null.
     */
    private fun help(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun names(list: RecyclerView): List<String> {
        // The list is laid out first so that it has child views whose names can be read.
        Host.layout(list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name_dir).text.toString() }
    }

    @Test
    fun foldersAreAddedListedAndRemovedButNotWhileATaskRuns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Confirms the help dialog shown at launch. The first press of the add button raises
        // another dialog that must be confirmed, while the second press at 121 goes straight to
        // the picker.
        help()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.findViewById<Button>(R.id.addDir).performClick()
        help()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pick(main, Host.folder("Photos", "a/1.jpg" to "1"))
        main.findViewById<Button>(R.id.addDir).performClick()
        val docs = Host.folder("Docs", "2.txt" to "2")
        Host.pick(main, docs)

        val list = main.findViewById<RecyclerView>(R.id.dirsList)
        assertEquals(listOf("Photos", "Docs"), names(list))
        // The service fills its folder list on its own thread, so the test waits for both entries.
        // Index lines hold each file's path within its folder followed by a colon.
        Host.until { WorkerService.dirs.size == 2 }
        val index = Host.service.openFileInput("newFilesIndex.txt").reader().readText()
        assertTrue(index.contains("/a/1.jpg:") && index.contains("/2.txt:"))

        list.getChildAt(0).findViewById<ImageView>(R.id.deleteBackup).performClick()
        assertEquals(listOf("Docs"), names(list))

        // With backupStart true, the delete is refused with a toast. The list and dirs.txt keep
        // only Docs, stored as its tree URI and a newline.
        Host.data().edit().putBoolean("backupStart", true).apply()
        list.getChildAt(0).findViewById<ImageView>(R.id.deleteBackup).performClick()
        assertEquals("Удалять директории нельзя, пока задача запущена!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Docs"), names(list))
        assertEquals(StorageStub.treeUri(docs).toString() + "\n", Host.service.openFileInput("dirs.txt").reader().readText())
    }

    @Test
    fun helpIsShownOnceUntilSettingsShowItAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        help()!!.dismiss()
        // A second launch after the dismissal shows no dialog, so the dismissal is remembered.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(help())
        main.findViewById<Button>(R.id.startBackup).performClick()
        assertTrue(help()!!.isShowing)
        help()!!.dismiss()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The info button turns the help back on. The restore screen then shows its own dialog,
        // which is dismissed before a fresh main screen is checked for the help.
        settings.findViewById<Button>(R.id.showInfo).performClick()
        Robolectric.buildActivity(RestoreActivity::class.java).setup()
        help()!!.dismiss()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(help()!!.isShowing)
    }
}
