/*
 * The start screen chooses its next screen by the stored token. Without a token, the login button
 * opens LoginActivity. With the user's token, the start screen opens MainActivity itself, with no
 * click.
 */
package com.dordevex.vkbackup

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun signedOutShowsSignInElseMainScreen() {
        Host.data().edit().remove("token").apply()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)

        Host.data().edit().putString("token", Host.user.token).apply()
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
