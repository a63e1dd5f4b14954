/*
 * Robolectric tests of the captcha path in a service call and of the account status text in
 * SettingsActivity. captcha() starts a users.get call through the service's worker on its own
 * thread. That call blocks until CaptchaActivity, opened from the notification, sends an answer.
 * The tests then check the reply, a retry after a wrong code, and a cancel. result is filled by
 * that thread and polled with Host.until.
 */
package com.dordevex.vkbackup

import android.app.NotificationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// jobs 13 (a VK captcha while the service works) and 14 (the account status in settings)
class AccountTest : AppTest() {
    /**
     * Volatile because the call thread writes it and the test thread reads it.
     */
    @Volatile private var result: Any? = null

    // the service calls VK and meets a captcha: the notification opens CaptchaActivity with the stand-in's image
    private fun captcha(): CaptchaActivity {
        // Cleared so the waits below react only to this call.
        result = null
        Host.vk.captchaNext = true
        // A VkApiError or any other throwable is kept as the result, so each test can check it.
        Thread { result = try { GlobalVars.workerS!!.vk_api_method("users.get", "") } catch (e: Throwable) { e } }.start()
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        Host.until { nm.allNotifications.any { it.extras.getCharSequence("android.title") == "CAPTCHA" } }
        // This notification's content intent is what opens CaptchaActivity.
        val intent = shadowOf(nm.allNotifications.first { it.extras.getCharSequence("android.title") == "CAPTCHA" }.contentIntent).savedIntent
        CaptchaActivity.captchaImage = null
        val a = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
        Host.until { CaptchaActivity.captchaImage != null }
        // The width shows the captcha image was downloaded and decoded.
        assertEquals(88, CaptchaActivity.captchaImage!!.width)
        return a
    }

    private fun answer(a: CaptchaActivity, code: String) {
        a.findViewById<EditText>(R.id.code_captcha).setText(code)
        a.findViewById<Button>(R.id.send_captcha).performClick()
    }

    @Test
    fun captchaRight() {
        val a = captcha()
        answer(a, Host.vk.captchaCode)
        Host.until { result != null && a.isFinishing }
        assertEquals(Host.user.id, (result as org.json.JSONArray).getJSONObject(0).getLong("id"))
    }

    @Test
    fun captchaWrongThenRight() {
        val a = captcha()
        val first = CaptchaActivity.captcha_url_s
        answer(a, "0")
        Host.until { ShadowToast.getTextOfLatestToast() == "Неправильный код!" }
        // A wrong code brings a new captcha image url.
        assertTrue(CaptchaActivity.captcha_url_s != first)
        // Waits for the field to be cleared before typing again.
        Host.until { a.findViewById<EditText>(R.id.code_captcha).text.isEmpty() }
        answer(a, Host.vk.captchaCode)
        Host.until { result != null && a.isFinishing }
        assertTrue(result is org.json.JSONArray)
    }

    @Test
    fun captchaCancel() {
        val a = captcha()
        a.findViewById<Button>(R.id.cancel_captcha).performClick()
        Host.until { result != null }
        // Cancel makes the waiting call throw the original error 14.
        assertEquals(14, (result as VkApiError).error_code)
    }

    private fun status(): String {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val field = s.findViewById<TextView>(R.id.accStatus)
        Host.until { field.text.toString() != "Проверка аккаунта..." }
        return field.text.toString()
    }

    @Test
    fun accountStatus() {
        assertEquals("Аккаунт активен", status())
        GlobalVars.workerA = null
        // With the token "refused", VK answers with an error, and the status reads as inactive.
        Host.data().edit().putString("token", "refused").apply()
        assertEquals("Аккаунт неактивен!", status())
        GlobalVars.workerA = null
        System.setProperty("vkbackup.vk.api", "https://127.0.0.1:1")
        try {
            assertEquals("Отсутствует подключение к сети", status())
        } finally {
            System.setProperty("vkbackup.vk.api", Host.vk.baseUrl)
        }
    }

    @Test
    fun answerWithoutCookiesIsReadWithACookieMap() {
        val answer = doGet(Host.vk.baseUrl + "/method/users.get?access_token=" + Host.user.token, hashMapOf("remixlang" to "0"))
        assertEquals(Host.user.id, org.json.JSONObject(answer).getJSONArray("response").getJSONObject(0).getLong("id"))
    }
}
