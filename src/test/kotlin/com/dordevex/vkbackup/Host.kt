/*
 * Sets up each Robolectric test. The lazy vk and server objects start on first use and point the
 * app's system properties at themselves. setUp clears the app's global state, registers
 * StorageStub as the storage provider, adds a fresh VK user, sets Wi-Fi, and creates and binds
 * WorkerService. The other members act out the user and Android: folder writes files, pick answers
 * a picker, backUp and start press buttons, and deliverStarted hands started intents to the
 * service. until polls a condition while running the main looper, which is how tests wait for work
 * on other threads.
 */
package com.dordevex.vkbackup

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.dordevex.vkbackup.stubs.AppServerStub
import com.dordevex.vkbackup.stubs.StorageStub
import com.dordevex.vkbackup.stubs.VkStub
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files

// The host's part under Robolectric: what Android does for the app (creates and binds its service, the storage
// provider, the network, a picker's result), with the stand-ins of stubs/ on this machine and the settings at them.
object Host {
    /**
     * Sets vkbackup.vk.api and vkbackup.vk.oauth, which AccountWorker.call and MyWebViewClient
     * read on each use.
     */
    val vk by lazy { VkStub().also { System.setProperty("vkbackup.vk.api", it.baseUrl); System.setProperty("vkbackup.vk.oauth", it.baseUrl) } }
    /**
     * The app reaches this server through vkbackup.server; the key bytes come from the app's raw
     * resources.
     */
    val server by lazy { AppServerStub(File("src/main/res/raw/simplekey").readBytes()).also { System.setProperty("vkbackup.server", it.address) } }
    val app: Context get() = RuntimeEnvironment.getApplication()
    lateinit var user: VkStub.User
    lateinit var service: WorkerService

    fun setUp(signedIn: Boolean = true) {
        // The app keeps this state in globals and static fields, so each test starts with no task
        // running and no folders chosen.
        GlobalVars.PROCESS_WORK = false
        GlobalVars.workerA = null
        GlobalVars.internetLost = GlobalVars.NETWORK_ACTIVE
        ActivityMessenger.worker = null
        ProgressActivity.currentCaptchaIntent = null
        DirAdapter.backup_dirs.clear()
        WorkerService.dirs = ArrayList()
        // A new temp root per test keeps files from earlier tests out of backups.
        StorageStub.root = Files.createTempDirectory("storage").toFile()
        Robolectric.buildContentProvider(StorageStub::class.java).create(ProviderInfo().apply {
            authority = StorageStub.AUTHORITY; exported = true; grantUriPermissions = true })
        synchronized(server.stats) { server.stats.clear() }
        // users.size makes each token new, so documents can be told apart by ownerId.
        user = vk.addUser("token" + vk.users.size, "Иван", "Петров")
        // signedIn false leaves no token, as on a fresh install.
        if (signedIn) data().edit().putString("token", user.token).putString("userId", "" + user.id).apply()
        network(NetworkCapabilities.TRANSPORT_WIFI)
        service = Robolectric.buildService(WorkerService::class.java).create().get()
        // From now on, binding WorkerService from the app returns this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(app, WorkerService::class.java), service.onBind(Intent()))
    }

    fun data() = app.getSharedPreferences("data", Context.MODE_PRIVATE)

    fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
    }

    // a folder with files (relative path to text) in the storage stand-in
    fun folder(name: String, vararg files: Pair<String, String>): File {
        val dir = File(StorageStub.root, name)
        // Parent folders are made before each write; the mkdirs after covers a folder with no
        // files.
        for ((path, text) in files) File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text)
        dir.mkdirs()
        return dir
    }

    // the system folder picker answers the activity's last request with the folder
    fun pick(activity: Activity, dir: File) {
        idle()
        val sa = shadowOf(activity)
        // The request addDir just started, which is the folder picker.
        val req = sa.nextStartedActivityForResult
        // Answers as the tree picker would, with a content URI from StorageStub, so the result
        // goes through pickedPath.
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(StorageStub.treeUri(dir)))
    }

    // folders added on the main screen (help already seen), then "back up" until the notification says done
    fun backUp(vararg dirs: File, done: String? = "Резервирование успешно завершено!"): MainActivity {
        // Help already seen, so showInfo runs each action without a dialog.
        data().edit().putBoolean("infoView", false).putBoolean("infoAdd", false).putBoolean("infoBackup", false).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (dir in dirs) {
            main.findViewById<Button>(R.id.addDir).performClick()
            pick(main, dir)
        }
        start(main)
        if (done != null) {
            // A backup may take long, so this waits up to two minutes.
            until(120000) { notified(done) }
            until { !GlobalVars.PROCESS_WORK }
        }
        return main
    }

    // "back up" pressed, its earlier notifications gone
    fun start(main: MainActivity) {
        // Cleared so notified() can't match a notification from an earlier run.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        main.findViewById<Button>(R.id.startBackup).performClick()
    }

    // Android hands the service the intents that the app started it with
    fun deliverStarted() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            // Intents for other components are dropped.
            if (intent.component?.className == WorkerService::class.java.name)
                service.onStartCommand(intent, 0, 0)
        }
    }

    fun layout(list: RecyclerView): RecyclerView {
        // Measure and layout at a fixed size make RecyclerView create its item views.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun until(timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Each round runs posted main-thread tasks, so Handler-posted work moves on while the test
        // waits. check throws IllegalStateException once the time is up.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
        // Runs what was posted just before the condition became true.
        idle()
    }

    /**
     * Exact match on the notification's text.
     */
    fun notified(text: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Each test class extending AppTest runs Host.setUp before every test.
     */
    @Before
    fun hostSetUp() = Host.setUp()
}
