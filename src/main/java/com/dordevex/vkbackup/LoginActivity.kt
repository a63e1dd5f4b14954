/*
 * Opens the VK site in an embedded WebView with JavaScript on. All cookies are cleared first so no
 * earlier session carries into login. Back walks the page history, sends pages whose URL contains
 * "facebook" back to vk.com, and exits from the VK home page. Up goes to StartActivity or
 * SettingsActivity, chosen by the companion flag back_to_main_act.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    lateinit var vkWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        CookieManager.getInstance().removeAllCookies(null)

        vkWebView = findViewById(R.id.vkWebView)
        vkWebView.webChromeClient = MyChromeClient(this)
        vkWebView.webViewClient = MyWebViewClient(this)
        vkWebView.settings.javaScriptEnabled = true
        vkWebView.loadUrl("https://vk.com")
    }

    override fun onBackPressed() {
        if (vkWebView.canGoBack()) {
            // Both hosts, with or without a trailing slash, count as the home page, and Back there
            // leaves the activity.
            if (vkWebView.url != "https://vk.com" && vkWebView.url != "https://m.vk.com" && vkWebView.url != "https://vk.com/" && vkWebView.url != "https://m.vk.com/") {
                if (vkWebView.url!!.contains("facebook")) {
                    vkWebView.loadUrl("https://vk.com")
                } else
                    vkWebView.goBack()
            } else
                super.onBackPressed()
        } else
            super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        startActivity(if (back_to_main_act) Intent(this, StartActivity::class.java) else Intent(this, SettingsActivity::class.java))
        return true
    }

    companion object {
        var back_to_main_act = true
    }
}
