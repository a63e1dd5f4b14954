/*
 * Runs sign-in from start to finish. The login WebView first loads the VK site, and the
 * page-finished callback moves it on. The sign-in page's redirect, fetched here directly, must
 * then be claimed by the WebView client. The test then waits for the main screen to be launched.
 * It checks that the token, display name, avatar file and a login statistic carrying the user id
 * were stored.
 */
package com.dordevex.vkbackup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class LoginTest : AppTest() {
    @Test
    fun signInSavesTokenNameAndAvatarThenOpensMainScreen() {
        // Clearing stored data first means the saved token and name can only come from this
        // sign-in.
        Host.data().edit().clear().apply()
        Host.vk.signedInUser = Host.user
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val web = shadowOf(login.vkWebView)
        assertEquals("https://vk.com", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(login.vkWebView, "https://m.vk.com/feed")

        // the WebView's part: VK's sign-in page answers with the redirect that the client catches
        val con = URL(web.lastLoadedUrl).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the Location header of the response can be handed to
        // shouldOverrideUrlLoading, which must return true.
        con.instanceFollowRedirects = false
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(login.vkWebView, con.getHeaderField("Location")))

        Host.until { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(Host.user.token, Host.data().getString("token", null))
        assertEquals("Иван Петров", Host.data().getString("userVkName", null))
        assertTrue(File(GlobalVars.avaPath).length() > 0)
        // Prefixing an empty string turns the numeric id into the string form the recorded
        // statistic holds.
        assertEquals("" + Host.user.id, Host.server.waitStat(StatisticCodes.LOGIN_USER_ID)!!.second)
    }
}
