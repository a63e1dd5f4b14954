/*
 * Handles two kinds of broadcasts: package-installer results for an update, and the alarm that
 * drives periodic background work. An install result that needs user action is handed to
 * ServerConnect.update_notify; any other result is only printed. Any other action reschedules the
 * alarm back to this receiver and starts WorkerService.
 */
package com.dordevex.vkbackup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intentU: Intent) {
        if (intentU.action == "install update") {
            // update_notify must be set before this broadcast arrives, or the !! throws.
            if (intentU.extras!!.getInt(PackageInstaller.EXTRA_STATUS) == PackageInstaller.STATUS_PENDING_USER_ACTION)
                ServerConnect.update_notify!!.toInstallUpdate(intentU.extras!!.get(Intent.EXTRA_INTENT) as Intent)
            else {
                val installStatus = intentU.extras!!.getInt(PackageInstaller.EXTRA_STATUS)
                val message = intentU.extras!!.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)
                println("install done $installStatus $message")
            }
        } else {
            val settings = context.getSharedPreferences("data", Context.MODE_PRIVATE)
            val interval = settings.getInt("daysInterval", 0)
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent(context, MyReceiver::class.java).let { intent ->
                intent.action = "background task"
                // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending alarm
                // instead of adding a second one.
                PendingIntent.getBroadcast(context, 986, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            }
            val time = System.currentTimeMillis()
            val intentS = Intent(context, WorkerService::class.java)
            var timeToTask: Long
            // Interval 0, also the default when unset, means a daily files check; an interval of 3
            // starts a backup and schedules the next alarm 3 days from now.
            if (interval == 0) {
                intentS.action = "startFilesCheck"
                timeToTask = time + AlarmManager.INTERVAL_DAY
            } else {
                intentS.action = "startBackup"
                timeToTask = time + interval * AlarmManager.INTERVAL_DAY
            }
            // The next run time is saved in the same "data" preferences.
            settings.edit().putLong("timeToTask", timeToTask).apply()
            // setAndAllowWhileIdle exists from API 23 and can fire in Doze; older devices fall
            // back to set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToTask,
                        alarmIntent)
            else
                alarmMgr.set(AlarmManager.RTC_WAKEUP, timeToTask,
                        alarmIntent)
            context.startService(intentS)
        }
    }
}
