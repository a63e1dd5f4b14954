/*
 * Tests WorkerService's jobs. It checks which files a backup takes under the only-new and
 * hidden-file settings, and that new-file scans close the descriptors they open. It checks
 * cancelling from the progress screen and waiting for WiFi or any network. It also covers the
 * background alarm, which either looks for new files or backs up every few days and is set again
 * after boot, and the notice for a task cut short. Backups are read back through
 * AccountWorker.getBackups.
 */
package com.dordevex.vkbackup

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

class ServiceJobsTest : AppTest() {
    private val done = "Резервирование успешно завершено!"
    private val cm get() = Host.app.getSystemService(ConnectivityManager::class.java)
    private val alarms get() = shadowOf(Host.app.getSystemService(AlarmManager::class.java))

    /**
     * Flattens a backup tree into bare file names, dropping directory entries. Equal names in
     * different folders collapse into one entry in the set built from it.
     */
    private fun files(tree: List<BackupEntity>): List<String> =
        tree.flatMap { if (it.tree == null) listOf(it.name) else files(it.tree!!) }

    /**
     * The first entry of getBackups is read as the latest backup, which the checks after each
     * backUp rely on.
     */
    private fun lastBackup() = files(AccountWorker(Host.app, false).getBackups()[0].index!!.tree).toSet()

    // Android tells the service's network callback that a network came
    private fun networkComes(transport: Int) {
        // The default network is marked active and the given transport is set. Each registered
        // callback is told the network is available, and then the started work is delivered so the
        // waiting service can go on.
        shadowOf(cm).setDefaultNetworkActive(true)
        Host.network(transport)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        Host.deliverStarted()
    }

    @Test
    fun onlyNewFilesAndHiddenFilesRules() {
        // .hidden stays out of the first backup because hidden files are off.
        val photos = Host.folder("Photos", "1.jpg" to "one", "3.jpg" to "three", ".hidden" to "h")
        val docs = Host.folder("Docs", "2.txt" to "two")
        Host.backUp(photos)
        assertEquals(setOf("1.jpg", "3.jpg"), lastBackup())

        // The pause gives the rewritten file a later time than the last backup. Only the changed
        // 1.jpg and the new folder's 2.txt are taken, and 3.jpg is skipped.
        Thread.sleep(20)
        File(photos, "1.jpg").writeText("changed")
        Host.backUp(photos, docs)
        assertEquals(setOf("1.jpg", "2.txt"), lastBackup())

        // With only-new off and hidden files on, all four files are taken.
        Host.data().edit().putBoolean("BackupOnlyNew", false).putBoolean("backupHidden", true).apply()
        Host.backUp()
        assertEquals(setOf("1.jpg", "3.jpg", ".hidden", "2.txt"), lastBackup())

        Host.data().edit().putBoolean("BackupOnlyNew", true).putBoolean("backupHidden", false).apply()
        // The delBackupPoint2 button resets the only-new starting point, so the next only-new
        // backup takes every non-hidden file again.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<Button>(R.id.delBackupPoint2).performClick()
        Host.backUp()
        assertEquals(setOf("1.jpg", "3.jpg", "2.txt"), lastBackup())
    }

    // adding a folder, backing up only new files and checking for new files each read every file's creation time
    @Test
    fun newFilesScansCloseEveryFileTheyOpen() {
        // Starts from 100 files. The count of open descriptors in /proc/self/fd must grow by fewer
        // than 50 across a backup and a scan, so the backup and the scan together leave far fewer
        // descriptors open than files.
        val docs = Host.folder("Docs", *Array(100) { "$it.txt" to "$it" })
        val before = File("/proc/self/fd").list()!!.size
        Host.backUp(docs)
        Host.service.parserNewFiles(false)
        assertTrue(File("/proc/self/fd").list()!!.size - before < 50)
    }

    @Test
    fun progressScreenCancelsARunningBackup() {
        val docs = Host.folder("Docs")
        // An empty file just over one part size keeps the backup busy long enough to press cancel.
        // It is deleted in finally so later tests don't back it up.
        RandomAccessFile(File(docs, "big.bin"), "rw").use { it.setLength(BackupVars.BACKUP_PART_SIZE + 4096) }
        try {
            val main = Host.backUp(docs, done = null)
            Host.until { shadowOf(main).peekNextStartedActivity()?.component?.className == ProgressActivity::class.java.name }
            // The progress screen is built from the intent the main screen started for the running
            // backup.
            val progress = Robolectric.buildActivity(ProgressActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            progress.findViewById<Button>(R.id.cancelTask).performClick()
            Host.until(60000) { Host.notified("Резервирование отменено") }
            Host.until { !GlobalVars.PROCESS_WORK }
        } finally {
            File(docs, "big.bin").delete()
        }
    }

    @Test
    fun backupWaitsForWiFiOrAnyNetworkThenGoesOn() {
        Host.data().edit().putBoolean("BackupOnlyNew", false).apply()
        Host.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With only cellular present and WiFi-only still on, the backup stops with the WiFi notice
        // until WiFi arrives.
        val main = Host.backUp(Host.folder("Docs", "1.txt" to "one"), done = null)
        Host.until { Host.notified("Для экономии трафика подключитесь к сети WiFi и процесс будет продолжен, " +
                "либо отключите параметр \"Использовать только WiFi для загрузки\" в настройках приложения") }
        networkComes(NetworkCapabilities.TRANSPORT_WIFI)
        Host.until { Host.notified(done) && !GlobalVars.PROCESS_WORK }

        // With WiFi-only off and no active network, the backup waits for any network, and cellular
        // is then enough.
        Host.data().edit().putBoolean("onlyWiFiConnection", false).apply()
        shadowOf(cm).setDefaultNetworkActive(false)
        Host.start(main)
        Host.until { Host.notified("Подключитесь к сети и процесс будет продолжен") }
        networkComes(NetworkCapabilities.TRANSPORT_CELLULAR)
        Host.until { Host.notified(done) && !GlobalVars.PROCESS_WORK }

        shadowOf(cm).setDefaultNetworkActive(false)
        Host.start(main)
        Host.until { Host.notified("Подключитесь к сети и процесс будет продолжен") }
        // A stopWork command sent while the backup waits for a network cancels the backup.
        Host.service.onStartCommand(Intent(Host.app, WorkerService::class.java).setAction("stopWork"), 0, 0)
        Host.until { Host.notified("Резервирование отменено") }
    }

    @Test
    fun alarmChecksNewFilesOrBacksUpEveryNDaysAndBootSetsItAgain() {
        DirAdapter.backup_dirs.add(com.dordevex.vkbackup.stubs.StorageStub.treeUri(Host.folder("Docs", "1.txt" to "one")).toString())
        DirAdapter.writeBackupDirs(Host.app)
        // The file "one" is 3 bytes. That is below the 1000-byte threshold, so the alarm reports
        // NEW_FILES_NOT_FOUND, while the threshold of 2 at 598 brings the new-files notification.
        Host.data().edit().putLong("sizeNewFilesToBackup", 1000).apply()
        MyReceiver().onReceive(Host.app, Intent("background task"))
        Host.deliverStarted()
        assertEquals("", Host.server.waitStat(StatisticCodes.NEW_FILES_NOT_FOUND)!!.second ?: "")

        Host.data().edit().putLong("sizeNewFilesToBackup", 2).apply()
        MyReceiver().onReceive(Host.app, Intent("background task"))
        Host.deliverStarted()
        Host.until { Host.notified("Новые файлы для резервирования обнаружены! Нажмите для начала резервирования") }
        val found = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Tapping that notification sends an intent with the startBackup action.
        assertEquals("startBackup", shadowOf(found.contentIntent).savedIntent.action)

        Host.until { !GlobalVars.PROCESS_WORK }
        // With a 3-day interval, the same alarm runs a backup. It schedules the next alarm at
        // least 3 days ahead and stores that time as timeToTask.
        Host.data().edit().putInt("daysInterval", 3).apply()
        val now = System.currentTimeMillis()
        MyReceiver().onReceive(Host.app, Intent("background task"))
        Host.deliverStarted()
        Host.until { Host.notified(done) }
        val next = alarms.peekNextScheduledAlarm()!!.triggerAtTime
        assertTrue(next >= now + 3 * AlarmManager.INTERVAL_DAY && next == Host.data().getLong("timeToTask", 0))

        // The scheduled alarms are cleared first, so the alarm found after the boot broadcast must
        // be one BootReceiver set, at the stored time.
        alarms.scheduledAlarms.clear()
        BootReceiver().onReceive(Host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(next, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun taskCutShortIsReportedOnTheNextStart() {
        // A start with a null intent while backupStart or restoreStart is still true reports an
        // unfinished backup or restore.
        Host.data().edit().putBoolean("backupStart", true).apply()
        Host.service.onStartCommand(null, 0, 0)
        assertTrue(Host.notified("Процесс резервирования не завершен корректно!"))
        Host.data().edit().putBoolean("restoreStart", true).apply()
        Host.service.onStartCommand(null, 0, 0)
        assertTrue(Host.notified("Процесс восстановления не завершен корректно!"))
    }
}
