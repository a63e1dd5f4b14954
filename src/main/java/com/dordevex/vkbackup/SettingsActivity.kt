/*
 * Builds the settings screen. The activity shows the stored avatar and user name, wires buttons
 * that write flags into the "data" SharedPreferences or open other screens, and checks the account
 * status on a background thread. The nested fragment loads the preference XML and copies each
 * change into the same "data" file, and every change that passes validation also reports a
 * StatisticCodes event through ServerConnect.sendStatistic. Changing the automatic backup mode
 * cancels and reschedules a broadcast alarm to MyReceiver and stores the next run time under
 * "timeToTask".
 */
package com.dordevex.vkbackup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import de.hdodenhof.circleimageview.CircleImageView

class SettingsActivity : AppCompatActivity(){

    /**
     * Runs on every return to the screen, not only on creation. While GlobalVars.PROCESS_WORK is
     * set and any of the restore, backup or update-download flags is stored as true, the user is
     * sent to ProgressActivity instead of staying here.
     */
    override fun onStart() {
        super.onStart()
        val sp = getSharedPreferences("data", MODE_PRIVATE)
        if (GlobalVars.PROCESS_WORK) {
            val restore = sp.getBoolean("restoreStart", false)
            val backup = sp.getBoolean("backupStart", false)
            val download = sp.getBoolean("downloadUpdateStart", false)
            if (restore || backup || download) {
                val intent = Intent(this, ProgressActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * super is not called, so the back press does not finish this activity; MainActivity is
     * started on top of it instead.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The worker is created only once and kept in GlobalVars, because the status thread below
        // dereferences it with !!.
        if (GlobalVars.workerA == null) GlobalVars.workerA = AccountWorker(this, false)
        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // adding another one here would put a second settings list on screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val avaImage: CircleImageView = findViewById(R.id.profile_image)
        // decodeFile returns null when the file at avaPath cannot be read, which leaves the image
        // view empty rather than failing.
        avaImage.setImageBitmap(BitmapFactory.decodeFile(GlobalVars.avaPath))
        val sp = getSharedPreferences("data", MODE_PRIVATE)
        val userNameBlock: TextView = findViewById(R.id.user_name)
        userNameBlock.text = sp.getString("userVkName", null)

        //Add account block
        findViewById<Button>(R.id.newLogin).setOnClickListener {
            LoginActivity.back_to_main_act = false
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

        //Delete backup point block
        findViewById<Button>(R.id.delBackupPoint2).setOnClickListener {
            // Overwrites the stored timePredBackup with the fixed value 10.
            sp.edit().putLong("timePredBackup", 10).apply()
            ServerConnect.sendStatistic(StatisticCodes.CLEAR_BACKUP_POINT)
        }

        //Show info dialogs
        findViewById<Button>(R.id.showInfo).setOnClickListener {
            // Sets all five info flags back to true so that every help dialog shows again.
            sp.edit().putBoolean("infoView", true).putBoolean("infoBackup", true).putBoolean("infoRestore", true).putBoolean("infoAdd", true).putBoolean("infoSettings", true).apply()
            ServerConnect.sendStatistic(StatisticCodes.SHOW_HELP, "show")
        }

        //To 'About' Activity
        findViewById<Button>(R.id.startAbout).setOnClickListener {
            val intent = Intent(this, InfoActivity::class.java)
            startActivity(intent)
        }

        //To 'Updates' Activity
        val avalButton = findViewById<Button>(R.id.avaUpdate)
        avalButton.setOnClickListener {
            val intent = Intent(this, UpdateActivity::class.java)
            startActivity(intent)
        }
        // The update button is hidden when updatePriority is missing or 0, which covers a fresh
        // install with no stored value.
        if (sp.getInt("updatePriority", 0) == 0) {
            avalButton.visibility = View.GONE
        }

        //Status check
        if (GlobalVars.checkUpdate(this)) return
        // checkAccount runs off the main thread, and its result is handed back through a
        // main-looper Handler because views may only be changed on the UI thread.
        Thread {
            val worker = GlobalVars.workerA!!
            val status = worker.checkAccount()
            Handler(Looper.getMainLooper()).post {
                val status_field = findViewById<TextView>(R.id.accStatus)
                var stat = ""
                if (status == AccountWorker.ACC_OK) {
                    status_field.text = "Аккаунт активен"
                    status_field.setTextColor(Color.parseColor("#FF018786"))
                    stat = "1"
                } else if (status == AccountWorker.ACC_ERR) {
                    status_field.text = "Аккаунт неактивен!"
                    status_field.setTextColor(Color.RED)
                    stat = "2"
                } else {
                    status_field.text = "Отсутствует подключение к сети"
                    status_field.setTextColor(Color.GRAY)
                }
                // stat stays empty for any status other than ACC_OK or ACC_ERR, so the no-network
                // case reports no statistic.
                if (stat != "")
                    ServerConnect.sendStatistic(StatisticCodes.ACCOUNT_STAT, stat)
            }
        }.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        return true
    }

    /**
     * Each listener below writes to the "data" file read by the rest of the app, not only to the
     * preference's own default storage.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val sp = requireContext().getSharedPreferences("data", MODE_PRIVATE)

            //Автоматическое резервное копирование
            val useAutoBackup = findPreference<ListPreference>("backup_mode")!!
            // A stored value of "true" is not one of the list entries, so it is replaced by the
            // first entry before the summary and enable states are derived from it.
            if (useAutoBackup.value == "true") useAutoBackup.setValueIndex(0)
            useAutoBackup.summary = useAutoBackup.value
            val autoInterval = findPreference<EditTextPreference>("interval")!!
            val newFiles = findPreference<EditTextPreference>("new_files_size")!!
            // Exactly one of the two fields is enabled for the interval and new-files modes; for
            // any other value both are disabled. These enable flags later decide which alarm
            // branch runs.
            autoInterval.isEnabled = useAutoBackup.value == "Выполнять раз в несколько дней"
            newFiles.isEnabled = useAutoBackup.value == "Выполнять при накопление некоторого объема новых файлов"
            // isEnabled is reassigned from newValue before the branch test, so the branch follows
            // the newly chosen mode even though the preference value has not been saved yet.
            useAutoBackup.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                useAutoBackup.summary = newValue as String
                autoInterval.isEnabled = newValue == "Выполнять раз в несколько дней"
                newFiles.isEnabled = newValue == "Выполнять при накопление некоторого объема новых файлов"
                val manager =
                    requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val i = Intent(requireContext(), MyReceiver::class.java)
                i.action = "background task"
                val pendingIntent = PendingIntent.getBroadcast(
                    requireContext(),
                    986,
                    i,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
                // AlarmManager.cancel matches by Intent equality (same receiver and action), so
                // any alarm scheduled earlier by this listener is removed before a new one is set.
                // Choosing "off" therefore only cancels.
                manager.cancel(pendingIntent)
                var autoState = ""
                // On API 23 and later, setAndAllowWhileIdle lets the alarm fire during Doze; older
                // versions use plain set. INTERVAL_HALF_DAY is 43,200,000 ms, so the first run is
                // 12 hours from now.
                if (newFiles.isEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent
                        )
                    } else {
                        manager.set(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent
                        )
                    }
                    // timeToTask holds the same absolute time as the alarm so that other code can
                    // read when the next run is due.
                    sp.edit()
                        .putLong(
                            "timeToTask",
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY
                        ).apply()
                    // daysInterval 0 marks the size-triggered mode, as opposed to the day-based
                    // count stored in the branch below.
                    sp.edit().putInt("daysInterval", 0).apply()
                    autoState = "new files"
                } else if (autoInterval.isEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent
                        )
                    } else {
                        manager.set(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                            pendingIntent
                        )
                    }
                    sp.edit()
                        .putLong(
                            "timeToTask",
                            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY
                        ).apply()
                    // Uses the interval text already saved, which its own listener only accepts as
                    // a positive integer.
                    sp.edit().putInt("daysInterval", autoInterval.text.toInt()).apply()
                    autoState = "interval"
                } else {
                    // A zero timeToTask records that no automatic run is scheduled.
                    sp.edit().putLong("timeToTask", 0).apply()
                    autoState = "off"
                }
                ServerConnect.sendStatistic(StatisticCodes.AUTO_BACKUP_MODE, autoState)
                return@OnPreferenceChangeListener true
            }


            //Интервал синхронизации
            if (autoInterval.text == "true") autoInterval.setText("1")
            autoInterval.summary = "Дней: ${autoInterval.text}"
            // Returning false rejects the edit, so both the old value and the old summary stay in
            // place.
            autoInterval.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    if (TextUtils.isDigitsOnly(newValue as String) && newValue.toIntOrNull() != null) {
                        // An empty string passes isDigitsOnly but fails toIntOrNull, so it gets
                        // the "enter a number" toast. "99999999999" fails toIntOrNull as an Int
                        // overflow, and "0" passes the digit checks but is rejected here.
                        if (Integer.parseInt(newValue.toString()) > 0) {
                            autoInterval.summary = "Дней: $newValue"
                            sp.edit()
                                .putInt("daysInterval", Integer.parseInt(newValue.toString()))
                                .apply()
                            ServerConnect.sendStatistic(StatisticCodes.DAYS_BACKUP_INTERVAL, newValue.toString())
                        } else {
                            Toast.makeText(
                                requireContext(),
                                "Число должно быть больше нуля",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@OnPreferenceChangeListener false
                        }
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Введите число!",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                    // Accepting lets the preference save the new text itself, in addition to the
                    // daysInterval copy above.
                    true
                }

            //Объем файлов для автоматической синхронизации
            if (newFiles.text == "true") newFiles.setText("200")
            // The summary shows the number of megabytes, while the stored value is in bytes.
            newFiles.summary = "${newFiles.text} МБ"
            newFiles.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    if (TextUtils.isDigitsOnly(newValue as String) && newValue.toIntOrNull() != null) {
                        if (Integer.parseInt(newValue.toString()) > 0) {
                            newFiles.summary = "$newValue МБ"
                            // The value is converted to Long before multiplying, so large inputs
                            // do not overflow Int. For example, 200 becomes 200 × 1024 × 1024 =
                            // 209,715,200 bytes, and the largest Int input still fits in a Long.
                            sp.edit()
                                .putLong(
                                    "sizeNewFilesToBackup",
                                    newValue.toString().toLong() * 1024 * 1024
                                )
                                .apply()
                            ServerConnect.sendStatistic(StatisticCodes.SIZE_TO_BACKUP, newValue.toString())
                        } else {
                            Toast.makeText(
                                requireContext(),
                                "Число должно быть больше нуля",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@OnPreferenceChangeListener false
                        }
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Введите число!",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                    true
                }

            //Установка пароля для резервного копирования
            val password = findPreference<EditTextPreference>("password")!!
            val passwordText = sp.getString("backupPassword", null)
            // A warning summary is shown only while no backupPassword has ever been stored.
            if (passwordText == null) {
                password.summary =
                    "УСТАНОВИТЕ СОБСТВЕННЫЙ ПАРОЛЬ ДЛЯ ОБЕСПЕЧЕНИЯ БЕЗОПАСНОСТИ!!!"
            } else {
                password.summary = ""
            }
            // The password goes only into the "data" file. Returning false stops the preference
            // from persisting it, and clearing text keeps it out of the edit dialog.
            password.onPreferenceChangeListener = Preference.OnPreferenceChangeListener{_,newValue->
                sp.edit().putString("backupPassword", newValue as String).apply()
                ServerConnect.sendStatistic(StatisticCodes.SET_PASSWORD)
                password.summary = ""
                password.text = ""
                return@OnPreferenceChangeListener false
            }

            //Only new files
            val onlyNew = findPreference<SwitchPreference>("only_new_files")!!
            // This and the two switches below copy the new Boolean into "data" under a different
            // key from the preference's own key, and they always accept the change.
            onlyNew.onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, newValue->
                sp.edit().putBoolean("BackupOnlyNew", newValue as Boolean).apply()
                ServerConnect.sendStatistic(StatisticCodes.BACKUP_ONLY_NEW, newValue.toString())
                return@OnPreferenceChangeListener true
            }

            //Hidden files
            val backupHidden = findPreference<SwitchPreference>("backup_hidden")!!
            backupHidden.onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, newValue->
                sp.edit().putBoolean("backupHidden", newValue as Boolean).apply()
                ServerConnect.sendStatistic(StatisticCodes.BACKUP_HIDEN, newValue.toString())
                return@OnPreferenceChangeListener true
            }

            //Use only wifi block
            val onlyWiFi = findPreference<SwitchPreference>("use_only_wifi")!!
            onlyWiFi.onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, newValue->
                sp.edit().putBoolean("onlyWiFiConnection", newValue as Boolean).apply()
                ServerConnect.sendStatistic(StatisticCodes.ONLY_WIFI, newValue.toString())
                return@OnPreferenceChangeListener true
            }
        }
    }
}
