package com.dordevex.vkbackup

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import java.io.File
import java.util.concurrent.Semaphore

class GlobalVars {

    companion object {
        var count_deleted = 0
        var count_unresolved = 0

        var scoped = false

        var backup_to_solve: Backup? = null                         // backup, which conflict is being solved now

        var list_to_solve: ArrayList<ResolveItem>? = null

        var backups: MutableList<Backup>? = null

        var workerS: AccountWorker? = null                          // if first or second backup is being proceed now
        var workerA: AccountWorker? = null                          // if another backup is waiting for resources

        var PROCESS_WORK = false                                    // is backup processing now or not

        val NETWORK_ACTIVE = 0                                      // internet is on
        val NOT_WIFI_USED = 1                                       // if vk backup can't be done because of settings, but it wants to
        val NETWORK_NOT_ACTIVE = 2                                  // no internet

        /**
         * Holds one of NETWORK_ACTIVE, NOT_WIFI_USED or NETWORK_NOT_ACTIVE.
         */
        var internetLost = NETWORK_ACTIVE                           // used to define, if it's reasonable to wait f internet connection

        var forWaitInetSem: Semaphore? = null

        var tempPath: String = ""
        var avaPath: String = ""

        var def_pass = "myBackupPassword paasdfsfsdf1sdf5"

        /**
         * Returns true only when it has opened UpdateActivity, so the caller can stop its own
         * startup; a non-zero "updatePriority" marks a pending update.
         */
        fun checkUpdate(context: Context): Boolean {      // returns "is update now installing"
            val preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE) // получаю настройки
            val updatePriority = preferences.getInt("updatePriority", 0)
            if (updatePriority != 0) {
                // A stored "oldVerCode" below the running build code means the update is already
                // installed, so the update state is cleared and the downloaded apk removed.
                if (preferences.getLong("oldVerCode", 0) < ServerConnect.getBuildCode(context)) {
                    preferences.edit().putInt("updatePriority", 0).putString("updateNewVer", "")
                            .putLong("oldVerCode", 0).putString("updateChangeLog", "").apply()
                    // Below Android M the apk may also sit in the external cache, so that copy is
                    // deleted as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // using external cache directory
                        var path = context.externalCacheDir!!.absolutePath + "/update.apk"
                        val file = File(path)
                        if (file.exists())
                            file.delete()
                    }
                    var path = context.filesDir.absolutePath + "/update.apk"
                    val file = File(path)
                    if (file.exists())
                        file.delete()
                    Toast.makeText(context, "Приложение успешно обновлено!", Toast.LENGTH_SHORT).show()
                    ServerConnect.sendStatistic(StatisticCodes.UPDATE_DONE)
                    return false
                }

                // Priority 1 forces the update screen, but never while a backup is processing.
                if (!PROCESS_WORK && updatePriority == 1) {
                    val intent = Intent(context, UpdateActivity::class.java) // going to update activity
                    context.startActivity(intent)
                    return true
                }
            }

            return false
        }
    }
}
