/*
 * On each broadcast it receives, starts WorkerService and then re-arms a wake-up alarm that
 * delivers a "background task" broadcast to MyReceiver at the time saved under "timeToTask" in the
 * "data" preferences.
 */
package com.dordevex.vkbackup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootReceiver: BroadcastReceiver()
{
    override fun onReceive(context: Context, intentR: Intent)
    {
        context.startService(Intent(context, WorkerService::class.java))
        // A stored value of 0 means no task time is saved, so only the service is started.
        var timeToTask = context.getSharedPreferences("data", Context.MODE_PRIVATE).getLong("timeToTask", 0L)
        if(timeToTask!=0L)
        {
            val alarm_m = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, MyReceiver::class.java)
            intent.action = "background task"
            val sender = PendingIntent.getBroadcast(context, 986, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            // Clears any alarm for an equal PendingIntent (same receiver, action and request code
            // 986) before it is set again.
            alarm_m.cancel(sender)
            // A time already in the past is moved 5 s ahead, e.g. saved 1000 with now 2000 fires
            // at 7000.
            if(timeToTask<System.currentTimeMillis())
                timeToTask = System.currentTimeMillis()+5000
            // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarm_m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToTask, sender)
            else alarm_m.set(AlarmManager.RTC_WAKEUP, timeToTask, sender)
        }
    }
}
