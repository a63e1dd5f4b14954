/*
 * Shows the progress of a running restore, backup or update download and lets the user cancel it.
 * On creation it closes at once unless GlobalVars.PROCESS_WORK is set; otherwise it registers
 * itself with ActivityMessenger and asks for the current progress info. The worker side then
 * drives the screen through setInfoLine, setProgressLine and setUpdateDone. The running task is
 * read from flags in the "data" shared preferences, checked in the order restore, backup, update
 * download. Cancelling a restore or backup clears the shared PROCESS_WORK flag, while cancelling
 * anything else stops the update download through ServerConnect.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ProgressActivity : AppCompatActivity() {
    /**
     * Set by ActivityMessenger.connectActivity in onCreate; it stays null when onCreate returns
     * early.
     */
    var messenger: ActivityMessenger? = null
    /**
     * Last mode applied by setMode; 0 means no mode yet, so the first call always applies its
     * layout.
     */
    var thisMode = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!GlobalVars.PROCESS_WORK) {
            finish()
            return
        }
        setContentView(R.layout.activity_progress)
        messenger = ActivityMessenger.connectActivity(this)
        val settings = getSharedPreferences("data", MODE_PRIVATE)
        val restoreStart = settings.getBoolean("restoreStart", false)
        val backupStart = settings.getBoolean("backupStart", false)
        val downloadUpdateStart = settings.getBoolean("downloadUpdateStart", false)
        val nameTask = findViewById<TextView>(R.id.nameTask)
        if (restoreStart) {
            nameTask.text = ""
        } else if (backupStart) {
            nameTask.text = ""
        } else if (downloadUpdateStart) {
            nameTask.text = "Загрузка обновления"
        }
        // Sent only after the layout is set, so the reply can update the views straight away.
        messenger!!.send(ActivityMessenger.GET_PROGRESS_INFO)
        findViewById<Button>(R.id.cancelTask).setOnClickListener {
            // The flags were read once at creation, so the button acts on whichever task was
            // running when the screen opened.
            if (restoreStart || backupStart) {
                GlobalVars.PROCESS_WORK = false
                // Wake up a worker that is waiting for the network to come back
                if (GlobalVars.internetLost != GlobalVars.NETWORK_ACTIVE) {
                    GlobalVars.internetLost = GlobalVars.NETWORK_ACTIVE
                    GlobalVars.forWaitInetSem!!.release()
                }
            } else {
                ServerConnect.stopDownloadUpdate()
            }
        }
        // A captcha request that arrived while no progress screen existed is kept in the companion
        // and shown on top once this screen is created.
        if (currentCaptchaIntent != null) {
            startActivity(currentCaptchaIntent)
        }
    }

    // Mode 1 shows only the info line, mode 2 shows the progress bar
    fun setMode(mode: Int) {
        // Views change only when the mode switches, so a stream of progress updates in the same
        // mode does no repeated layout work.
        if (mode != thisMode) {
            thisMode = mode
            if (thisMode == 1) {
                findViewById<View>(R.id.progressBar2).visibility = View.GONE
                findViewById<View>(R.id.progressTextProc).visibility = View.GONE
            } else if (thisMode == 2) {
                val settings = getSharedPreferences("data", MODE_PRIVATE)
                val downloadUpdateStart = settings.getBoolean("downloadUpdateStart", false)
                // During a backup transfer the info line gets a fixed label; during an update
                // download it is hidden instead.
                if (!downloadUpdateStart) {
                    findViewById<TextView>(R.id.infoLine).text = "Загрузка части бэкапа"
                } else {
                    findViewById<View>(R.id.infoLine).visibility = View.GONE
                }
                findViewById<View>(R.id.progressBar2).visibility = View.VISIBLE
                findViewById<View>(R.id.progressTextProc).visibility = View.VISIBLE
            }
        }
    }

    fun setInfoLine(text: String) {
        setMode(1)
        findViewById<TextView>(R.id.infoLine).text = text
    }

    /**
     * Takes a whole percent, shown on the bar and as text; for example, 42 shows "42%".
     */
    fun setProgressLine(progress: Int) {
        setMode(2)
        findViewById<ProgressBar>(R.id.progressBar2).progress = progress
        findViewById<TextView>(R.id.progressTextProc).text = "$progress%"
    }

    /**
     * Final state of an update download: hides progress and cancel, and shows the install button,
     * which launches the given intent.
     */
    fun setUpdateDone(intent: Intent) {
        findViewById<TextView>(R.id.infoLine).visibility = View.VISIBLE
        findViewById<TextView>(R.id.infoLine).text = "Обновление загружено!"
        findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
        findViewById<Button>(R.id.cancelTask).visibility = View.GONE
        findViewById<Button>(R.id.installUpdate).visibility = View.VISIBLE
        findViewById<TextView>(R.id.progressTextProc).visibility = View.GONE
        findViewById<Button>(R.id.installUpdate).setOnClickListener { startActivity(intent) }
        findViewById<ProgressBar>(R.id.progressBar3).visibility = View.GONE
    }

    /**
     * The empty override means Back does nothing while a task runs.
     */
    override fun onBackPressed() {}

    companion object {
        /**
         * Kept statically so that it is still available when no ProgressActivity exists; onCreate
         * starts it if it is set.
         */
        var currentCaptchaIntent: Intent? = null
    }
}
