/*
 * Drives the settings screen's preference listeners directly. Choosing the every-few-days mode
 * schedules an alarm that matches timeToTask and sets the interval to one day. The interval field
 * refuses non-numbers and zero with toasts and accepts 3. The password field's value is stored as
 * backupPassword.
 */
package com.dordevex.vkbackup

import android.app.AlarmManager
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    @Test
    fun intervalModeSetsTheAlarmBadIntervalsAreRefusedPasswordIsStored() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The main looper is idled before the settings fragment is looked up.
        Host.idle()
        val screen = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertTrue(screen.findPreference<ListPreference>("backup_mode")!!.callChangeListener("Выполнять раз в несколько дней"))
        val alarm = shadowOf(settings.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The scheduled alarm and the stored timeToTask may differ by less than a second.
        assertTrue(Math.abs(alarm.triggerAtTime - Host.data().getLong("timeToTask", 0)) < 1000)
        assertEquals(1, Host.data().getInt("daysInterval", 0))

        val interval = screen.findPreference<EditTextPreference>("interval")!!
        // Each rejected value makes the listener return false. daysInterval moves from 1 to 3 only
        // when "3" is accepted.
        assertFalse(interval.callChangeListener("abc"))
        assertEquals("Введите число!", ShadowToast.getTextOfLatestToast())
        assertFalse(interval.callChangeListener("0"))
        assertEquals("Число должно быть больше нуля", ShadowToast.getTextOfLatestToast())
        assertTrue(interval.callChangeListener("3"))
        assertEquals(3, Host.data().getInt("daysInterval", 0))

        screen.findPreference<EditTextPreference>("password")!!.callChangeListener("secret")
        assertEquals("secret", Host.data().getString("backupPassword", null))
    }
}
