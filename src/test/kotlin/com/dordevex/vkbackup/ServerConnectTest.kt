/*
 * Tests the server link. It covers update announcements, the APK download with its progress,
 * cancel and error, and confirmation of the install. It also covers statistics and the message,
 * donation and share announcements. The server stub queues announcements that connectServer reads
 * on its next call, and records statistics that waitStat returns as code and value pairs. apk and
 * chunkDelayMs shape the download, and clear() resets them after each test so nothing carries
 * over.
 */
package com.dordevex.vkbackup

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

// jobs 19 (app update) and 20 (statistics and server messages)
class ServerConnectTest : AppTest() {
    private val server get() = Host.server
    private val filesDir get() = Host.service.filesDir

    @After
    fun clear() { server.announcements.clear(); server.apk = null; server.chunkDelayMs = 0 }

    // the server announces something at the next connection, the app shows it as a notification
    private fun announce(vararg a: Any, shows: String) {
        // The vararg values become one announcement list whose first element names its kind.
        server.announcements.add(listOf(*a))
        ServerConnect.connectServer(filesDir.absolutePath)
        Host.until { Host.notified(shows) }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun apk(size: Int, delayMs: Long) {
        // A random APK of the given size is served. The per-chunk delay slows the transfer so
        // progress and cancel can be observed.
        server.apk = File.createTempFile("update", ".apk").apply { writeBytes(Random.nextBytes(size)); deleteOnExit() }
        server.chunkDelayMs = delayMs
    }

    // "Обновить" on UpdateActivity; the download shows its progress on ProgressActivity
    private fun download(): ProgressActivity {
        Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
            .findViewById<Button>(R.id.updateButton).performClick()
        // The progress screen is opened only after PROCESS_WORK is set, then the test waits until
        // it shows a percentage.
        Host.until { GlobalVars.PROCESS_WORK }
        val progress = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
        // The pattern accepts only a positive whole percent with no leading zero, so "0%" does not
        // count as progress.
        Host.until { text(progress, R.id.progressTextProc).matches(Regex("[1-9][0-9]*%")) }
        return progress
    }

    @Test
    fun updateAnnouncedDownloadedAndInstalled() {
        // An announcement for version 1.0 with code 1 raises no update notification, so the second
        // announcement must be the one that does.
        server.announcements.add(listOf("UPDATE", "1.0", 1, 2, "та же версия"))
        ServerConnect.connectServer(filesDir.absolutePath)
        assertFalse(Host.notified("Доступно обновление приложения!"))

        announce("UPDATE", "2.0", 2, 1, "Новое:\n- быстрее", shows = "Доступно обязательное обновление!")
        val upd = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertEquals("Новая версия: 2.0", text(upd, R.id.newVer))
        assertEquals("Важность: Обязательное обновление", text(upd, R.id.updatePriority))
        assertEquals("Новое:\n- быстрее", text(upd, R.id.changeLogView))

        val app = Host.app as Application
        // the installer answers the commit "the user must confirm" (Robolectric's session adds no status of its own)
        PendingIntent.getBroadcast(app, 0, Intent(app, MyReceiver::class.java).setAction("install update")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), 0)
        // The download runs with a 100,000-byte file and a 5 ms delay per chunk.
        apk(100_000, 5)
        val progress = download()
        Host.until { Host.notified("Обновление загружено! Нажмите для установки") }
        // The saved update.apk must match the served file byte for byte.
        assertArrayEquals(server.apk!!.readBytes(), File(filesDir, "update.apk").readBytes())
        assertEquals("Обновление загружено!", text(progress, R.id.infoLine))

        // Raising the installed version code to 2 makes the next main screen report a successful
        // update and delete update.apk.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Приложение успешно обновлено!", ShadowToast.getTextOfLatestToast())
        assertFalse(File(filesDir, "update.apk").exists())
    }

    @Test
    fun updateDownloadCancelledOrFailed() {
        server.stats.clear()
        // A 50 ms delay per chunk keeps the download running long enough for the cancel button.
        // The cancel must remove the partial file and send UPDATE_CANCEL.
        apk(100_000, 50)
        download().findViewById<Button>(R.id.cancelTask).performClick()
        Host.until { Host.notified("Загрузка отменена") }
        assertFalse(File(filesDir, "update.apk").exists())
        assertNotNull(server.waitStat(StatisticCodes.UPDATE_CANCEL))

        // With no APK on the server, the download fails with a notification, a toast, PROCESS_WORK
        // cleared and an UPDATE_ERROR statistic.
        server.apk = null
        Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
            .findViewById<Button>(R.id.updateButton).performClick()
        Host.until { Host.notified("Произошла ошибка") }
        assertEquals("При загрузке обновления произошла ошибка", ShadowToast.getTextOfLatestToast())
        assertFalse(GlobalVars.PROCESS_WORK)
        assertNotNull(server.waitStat(StatisticCodes.UPDATE_ERROR))
    }

    @Test
    fun statisticsAndServerMessages() {
        server.stats.clear()
        ServerConnect.connectServer(filesDir.absolutePath)
        // The first connection reports the API level and the device model.
        assertEquals("${Build.VERSION.SDK_INT}", server.waitStat(StatisticCodes.API_LEVEL)?.second)
        assertEquals(Build.MODEL, server.waitStat(StatisticCodes.DEVICE_MODEL)?.second)
        // The tab and newline in the value must reach the server unchanged, and a statistic sent
        // without a value must arrive with null.
        ServerConnect.sendStatistic(StatisticCodes.SHARE_APP, "меню\tтест\n2")
        ServerConnect.sendStatistic(StatisticCodes.DONAT_CLICK)
        assertEquals(StatisticCodes.SHARE_APP to "меню\tтест\n2", server.waitStat(StatisticCodes.SHARE_APP))
        assertEquals(StatisticCodes.DONAT_CLICK to null, server.waitStat(StatisticCodes.DONAT_CLICK))

        // Each announce call queues one item, connects again and waits for the notification it
        // causes.
        announce("MESSAGE", "Новости", "Вышла версия 2.0", shows = "Вышла версия 2.0")
        announce("DONAT", shows = "Поддержите развитие приложения!")
        announce("SHARE", shows = "Поделитесь приложением!")
    }
}
