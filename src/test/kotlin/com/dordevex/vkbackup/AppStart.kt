package com.dordevex.vkbackup

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

// The start (README): the app as Android runs it, under Robolectric: its service created, StartActivity launched as
// the launcher does on a fresh install, the stand-ins of stubs/ on this machine; prints what the screen shows.
class AppStart : AppTest() {
    /**
     * Buttons are TextViews too, so their labels are listed, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun start() {
        // No token, so the start screen is the signed-out one.
        Host.data().edit().remove("token").apply()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        Host.idle()
        println("Экран запуска: " + texts(start.window.decorView).joinToString(" | "))
    }
}
