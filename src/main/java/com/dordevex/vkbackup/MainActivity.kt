/*
 * Main screen: shows the saved backup folders, adds new ones through the system folder picker, and
 * asks the worker to start a backup through ActivityMessenger. Each button first goes through
 * showInfo, which shows a one-time help dialog and runs the action after it. A picked folder comes
 * back in onActivityResult and is turned into a string by pickedPath, which ResolveActivity also
 * uses. It is then stored through DirAdapter and announced to the worker. onStart sends the user
 * to ProgressActivity while a task is running.
 */
package com.dordevex.vkbackup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.bartwell.exfilepicker.ExFilePicker
import ru.bartwell.exfilepicker.data.ExFilePickerResult

import java.io.IOException

class MainActivity : AppCompatActivity() {
    var messenger: ActivityMessenger? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Channel to the worker side; START_BACKUP_TS and UPDATE_BACKUP_DIRS_TS go through it.
        messenger = ActivityMessenger.connectActivity(this)

        findViewById<RecyclerView>(R.id.dirsList).layoutManager = LinearLayoutManager(this)
        setBackupDirs()

        findViewById<Button>(R.id.addDir).setOnClickListener {
            showInfo(this, "infoAdd", "Выберите папку: все файлы в ней и в её подпапках войдут в бэкап.") { addDir() }
        }
        findViewById<Button>(R.id.startBackup).setOnClickListener {
            showInfo(this, "infoBackup", "Файлы выбранных папок шифруются паролем из настроек и загружаются частями в ваши документы ВКонтакте.") {
                messenger!!.send(ActivityMessenger.START_BACKUP_TS)
            }
        }
        findViewById<Button>(R.id.toRestore).setOnClickListener { startActivity(Intent(this, RestoreActivity::class.java)) }
        findViewById<Button>(R.id.toSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        // When checkUpdate returns true, the intro help is not shown on this start.
        if (GlobalVars.checkUpdate(this)) return
        showInfo(this, "infoView", "Добавьте папки, которые нужно сохранять, и нажмите «Создать бэкап». Восстановить файлы можно на экране «Восстановление».") {}
    }

    override fun onStart() {
        super.onStart()
        val sp = getSharedPreferences("data", MODE_PRIVATE)
        // Needs both a running task and one of the saved start flags, so a leftover flag alone
        // doesn't reopen the progress screen.
        if (GlobalVars.PROCESS_WORK && listOf("restoreStart", "backupStart", "downloadUpdateStart").any { sp.getBoolean(it, false) })
            startActivity(Intent(this, ProgressActivity::class.java))
    }

    fun setBackupDirs() {
        try {
            // A read failure is ignored, and the list shows whatever backup_dirs already holds.
            DirAdapter.readBackupDirs(this)
        } catch (e: IOException) { }
        findViewById<RecyclerView>(R.id.dirsList).adapter = DirAdapter(this)
    }

    fun addDir() {
        // Android 10 and up use the document tree picker, whose result is a content URI; older
        // versions use ExFilePicker and get a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            i.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            startActivityForResult(i, 0)
        } else {
            val picker = ExFilePicker()
            picker.setCanChooseOnlyOneItem(true)
            picker.setChoiceType(ExFilePicker.ChoiceType.DIRECTORIES)
            picker.start(this, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = pickedPath(this, resultCode, data) ?: return
        // A folder already in the list is not stored twice, but the list is still redrawn.
        if (!DirAdapter.backup_dirs.contains(path)) {
            DirAdapter.backup_dirs.add(path)
            DirAdapter.writeBackupDirs(this)
            ServerConnect.sendStatistic(StatisticCodes.ADD_BACKUP_DIR, path)
            // Sent after writeBackupDirs, so the worker finds the list already saved.
            messenger!!.send(ActivityMessenger.UPDATE_BACKUP_DIRS_TS)
        }
        setBackupDirs()
    }

    companion object {
        // the help dialog behind the flag, shown once until settings' "show help" sets it again, then the action
        fun showInfo(activity: Activity, flag: String, text: String, action: () -> Unit) {
            val sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
            // A missing flag counts as true, so each help text appears the first time its action
            // is used.
            if (!sp.getBoolean(flag, true)) {
                action()
                return
            }
            // Cleared before the dialog shows. The action runs only on Ok, so closing the dialog
            // another way skips it once.
            sp.edit().putBoolean(flag, false).apply()
            AlertDialog.Builder(activity).setTitle("Подсказка").setMessage(text)
                .setPositiveButton("Ok") { _, _ -> action() }.show()
        }

        // the folder chosen in the picker: a tree URI kept with a persistable permission, or a path below Android 10
        fun pickedPath(activity: Activity, resultCode: Int, data: Intent?): String? {
            if (resultCode != RESULT_OK || data == null)
                return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = data.data ?: return null
                // The persistable grant keeps the URI readable and writable after the app
                // restarts.
                activity.contentResolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                return uri.toString()
            }
            val result = ExFilePickerResult.getFromIntent(data) ?: return null
            // Joins the picker's directory with the single chosen name; an empty choice gives
            // null.
            return if (result.count > 0) result.path + result.names[0] else null
        }
    }
}
