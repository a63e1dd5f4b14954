/*
 * Drives VK sign-in in the login WebView. Once the VK site reaches its feed, the page is sent to
 * the OAuth authorize URL, and the redirect to blank.html carries the token in its fragment.
 * shouldOverrideUrlLoading saves the token and user id. A background thread then fetches the name
 * and avatar, reports the login, and opens the next screen on the main thread.
 */
package com.dordevex.vkbackup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONArray

import java.io.File
import java.net.URL

class MyWebViewClient(private val activity: LoginActivity) : WebViewClient() {
    val oauth = System.getProperty("vkbackup.vk.oauth", "https://oauth.vk.com")!!

    // the user has signed in on the VK site: ask VK for this app's access to the documents
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (Uri.parse(url).path?.startsWith("/feed") == true)
            view.loadUrl(oauth + "/authorize?client_id=" + System.getProperty("vkbackup.vk.app_id", "") +
                    "&display=mobile&redirect_uri=" + oauth + "/blank.html&scope=docs,offline&response_type=token&v=5.131")
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!url.startsWith("$oauth/blank.html#"))
            return false

        // The fragment becomes a query so getQueryParameter can read it:
        // blank.html#access_token=a&user_id=5 becomes blank.html?access_token=a&user_id=5.
        val answer = Uri.parse(url.replace('#', '?'))
        // Without a token, returning false lets the WebView load the page itself.
        val token = answer.getQueryParameter("access_token") ?: return false
        val user_id = answer.getQueryParameter("user_id")!!
        val sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
        sp.edit().putString("token", token).putString("userId", user_id).apply()

        Thread {
            try {
                // Built with inService false, so a captcha here throws instead of waiting.
                val user = (AccountWorker(activity, false).vk_api_method("users.get", "fields=photo_100") as JSONArray).getJSONObject(0)
                sp.edit().putString("userVkName", user.getString("first_name") + " " + user.getString("last_name")).apply()
                URL(user.getString("photo_100")).openStream().use { input ->
                    File(GlobalVars.avaPath).outputStream().use { input.copyTo(it) }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            ServerConnect.sendStatistic(StatisticCodes.LOGIN_USER_ID, user_id)

            Handler(Looper.getMainLooper()).post {
                // LoginActivity.back_to_main_act picks the next screen.
                activity.startActivity(Intent(activity,
                        if (LoginActivity.back_to_main_act) MainActivity::class.java else SettingsActivity::class.java))
                activity.finish()
            }
        }.start()
        return true
    }
}
