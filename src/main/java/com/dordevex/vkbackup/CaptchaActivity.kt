/*
 * Shows a captcha image loaded from a URL and sends the typed code, or a cancel, through an
 * ActivityMessenger. The bitmap and its URL live in the companion object, so an activity recreated
 * for the same URL reuses the image instead of downloading it again. wrongCodeRes clears the
 * input, stores a new URL and reloads the image.
 */
package com.dordevex.vkbackup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URL

class CaptchaActivity: AppCompatActivity()
{
    companion object
    {
        // Shared by all instances; null until a download succeeds, and reset to null when one
        // fails.
        var captchaImage: Bitmap? = null
        var captcha_url_s = ""
    }

    var messenger: ActivityMessenger? = null

    fun setImage()
    {
        // The download runs off the main thread, and the ImageView is updated only through a
        // Handler on the main looper.
        Thread {
            try
            {
                val input = URL(captcha_url_s).openStream()
                captchaImage = input.use { BitmapFactory.decodeStream(it) }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                // A failed download leaves the view showing no image.
                captchaImage = null
            }
            Handler(Looper.getMainLooper()).post {
                val captchaView = findViewById<ImageView>(R.id.captchaView)
                captchaView.setImageBitmap(captchaImage)
            }
        }.start()
    }

    /**
     * Takes the URL of a fresh captcha after a rejected code and restarts the download with it.
     */
    fun wrongCodeRes(captcha_url: String)
    {
        Toast.makeText(this@CaptchaActivity, "Неправильный код!", Toast.LENGTH_SHORT).show()
        findViewById<EditText>(R.id.code_captcha).setText("")
        captcha_url_s = captcha_url
        setImage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_captcha)
        messenger = ActivityMessenger.connectActivity(this)
        val captcha_url_i = intent.extras!!.getString("captcha_url")!!
        // The cache counts only when a bitmap exists and was loaded from this intent's URL;
        // otherwise the URL is stored and a download starts.
        if (captchaImage!=null&&captcha_url_i==captcha_url_s) {
            findViewById<ImageView>(R.id.captchaView).setImageBitmap(captchaImage)
        }
        else
        {
            captcha_url_s = captcha_url_i
            setImage()
        }
        findViewById<Button>(R.id.send_captcha).setOnClickListener {
            messenger!!.send(ActivityMessenger.CAPTCHA_CODE_TS, findViewById<EditText>(R.id.code_captcha).text.toString())
        }
        findViewById<Button>(R.id.cancel_captcha).setOnClickListener {
            messenger!!.send(ActivityMessenger.CAPTCHA_CANSEL_TS)
        }
    }
}
