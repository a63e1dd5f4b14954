/*
 * Shows an update prompt built from the "data" shared preferences (new version, change log,
 * priority) and the installed version name. Priority 1 marks the update as mandatory: back
 * navigation is blocked and the remind-later button is hidden. The update button sends a request
 * through the ActivityMessenger connected in onCreate, then closes the screen, unless
 * GlobalVars.PROCESS_WORK is set.
 */
package com.dordevex.vkbackup

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class UpdateActivity: AppCompatActivity() {

    /**
     * Cleared only for mandatory updates; onBackPressed checks it, so the remind-later button also
     * does nothing then.
     */
    var canBack=true
    var messenger: ActivityMessenger? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        messenger = ActivityMessenger.connectActivity(this)
        val data: SharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE)
        // With the empty-string default, missing keys give empty text instead of failing the
        // not-null assertion.
        val newVer=data.getString("updateNewVer","")!!
        val changeLog=data.getString("updateChangeLog","")!!
        val remindLaterButton=findViewById<Button>(R.id.remindLater)
        remindLaterButton.setOnClickListener{
            ServerConnect.sendStatistic(StatisticCodes.REMIND_UPDATE_LATER)
            onBackPressed()
        }
        // A missing priority defaults to 2, so only a stored 1 makes the update mandatory.
        if (data.getInt("updatePriority",2)==1) {
            canBack = false
            remindLaterButton.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.updatePriority).text= "Важность: Обязательное обновление"
        }
        else
            findViewById<TextView>(R.id.updatePriority).text= "Важность: Необязательное обновление"
        findViewById<TextView>(R.id.changeLogView).text=changeLog
        findViewById<TextView>(R.id.newVer).text="Новая версия: "+newVer
        val info: PackageInfo=packageManager.getPackageInfo(packageName,0)
        findViewById<TextView>(R.id.curentVer).text="Текущая версия: "+info.versionName
        findViewById<Button>(R.id.updateButton).setOnClickListener {
            if (GlobalVars.PROCESS_WORK)
                Toast.makeText(this,"Дождитесь завершения задачи!",Toast.LENGTH_SHORT).show()
            else {
                // Relies on messenger being set in onCreate before any click can happen.
                messenger!!.send(ActivityMessenger.UPDATE_APP_TS)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        if (canBack)
            super.onBackPressed()
    }
}
