/*
 * Checks the info screen. The version line must show the installed package's versionName. Each
 * contact link in the links text must be a blue clickable span whose click starts an activity. The
 * local click helper finds a link by its text, checks its colour span, fires its click span and
 * returns the intent Robolectric recorded as started. inner unwraps a chooser intent to the intent
 * it carries.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    @Test
    fun versionAndLinks() {
        val a = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val ver = a.packageManager.getPackageInfo(a.packageName, 0).versionName!!
        assertEquals("Версия: $ver", a.findViewById<TextView>(R.id.verText).text.toString())

        val view = a.findViewById<TextView>(R.id.linksView)!!
        val text = view.text as Spanned
        // Both span lookups use single(), so the test fails if the link's range has no span of
        // either kind, or more than one.
        fun click(s: String): Intent {
            val i = text.indexOf(s)
            assertEquals(Color.BLUE, text.getSpans(i, i + s.length, ForegroundColorSpan::class.java).single().foregroundColor)
            text.getSpans(i, i + s.length, ClickableSpan::class.java).single().onClick(view)
            return shadowOf(a).nextStartedActivity
        }
        // The mail and web links go through a chooser. The messenger link is started directly with
        // a fixed package, so it is checked without unwrapping.
        fun inner(c: Intent): Intent {
            assertEquals(Intent.ACTION_CHOOSER, c.action)
            return c.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }

        val mail = inner(click("help@mail.example"))
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The empty cc and body parameters are part of the expected string, so the built mailto
        // URI must keep them.
        assertEquals("mailto:help@mail.example?cc=&subject=VkBackup&body=", mail.dataString)

        val tg = click("@helpdesk_contact")
        assertEquals(Intent.ACTION_VIEW, tg.action)
        assertEquals("http://t.me/helpdesk_contact", tg.dataString)
        assertEquals("org.telegram.messenger", tg.`package`)

        val url = inner(click("https://channel.example/news"))
        assertEquals(Intent.ACTION_VIEW, url.action)
        assertEquals("https://channel.example/news", url.dataString)
    }
}
