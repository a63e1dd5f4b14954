/*
 * Lists the user's backups. onCreate makes sure the shared GlobalVars.workerA exists. updateList
 * shows the spinner, calls getBackups on a thread, and posts a result code to setList on the main
 * thread. The list itself is kept in GlobalVars.backups for BackupAdapter.
 */
package com.dordevex.vkbackup

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RestoreActivity : AppCompatActivity() {
    var messenger: ActivityMessenger? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        messenger = ActivityMessenger.connectActivity(this)
        // Created outside the service, so a captcha during listing fails instead of waiting; an
        // existing worker is reused.
        if (GlobalVars.workerA == null) GlobalVars.workerA = AccountWorker(this, false)

        findViewById<RecyclerView>(R.id.backupsList).layoutManager = LinearLayoutManager(this)
        MainActivity.showInfo(this, "infoRestore", "Нажмите на бэкап, чтобы восстановить его файлы в их папки. Бэкап можно переименовать или удалить.") {}
        updateList()
    }

    fun setProgress() {
        findViewById<View>(R.id.listProgress).visibility = View.VISIBLE
        findViewById<View>(R.id.listInfo).visibility = View.GONE
        findViewById<View>(R.id.backupsList).visibility = View.GONE
    }

    fun updateList() {
        setProgress()
        ServerConnect.sendStatistic(StatisticCodes.UPDATE_BACKUP_LIST)
        Thread {
            // 0 when backups were found and 1 when there are none; any failure, VK or network,
            // gives 2.
            val code = try {
                GlobalVars.backups = GlobalVars.workerA!!.getBackups()
                if (GlobalVars.backups!!.isEmpty()) 1 else 0
            } catch (e: Throwable) {
                e.printStackTrace()
                2
            }
            // Views may only be changed on the main thread, hence the post.
            Handler(Looper.getMainLooper()).post { setList(code) }
        }.start()
    }

    // 0 the list, 1 no backups, 2 an error
    fun setList(code: Int) {
        val info = findViewById<TextView>(R.id.listInfo)
        val list = findViewById<RecyclerView>(R.id.backupsList)
        findViewById<View>(R.id.listProgress).visibility = View.GONE
        // After loading, exactly one of the message and the list is visible.
        info.visibility = if (code == 0) View.GONE else View.VISIBLE
        list.visibility = if (code == 0) View.VISIBLE else View.GONE
        when (code) {
            0 -> list.adapter = BackupAdapter(GlobalVars.backups!!, this)
            1 -> info.text = "Бэкапы не найдены"
            else -> info.text = "Произошла ошибка. Проверьте подключение к сети"
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts as back.
        onBackPressed()
        return true
    }
}
