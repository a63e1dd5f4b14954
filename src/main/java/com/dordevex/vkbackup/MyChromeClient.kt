/*
 * Mirrors a WebView's page-load progress into LoginActivity's progressPage bar: the bar is hidden
 * once loading reaches 100 and shown with the current value otherwise.
 */
package com.dordevex.vkbackup

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class MyChromeClient(private val activity: LoginActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Looked up on every callback, so the activity's layout must contain progressPage.
        val progress = activity.findViewById<ProgressBar>(R.id.progressPage)
        if (newProgress == 100) {
            progress.visibility = View.GONE
        } else {
            progress.visibility = View.VISIBLE
            progress.progress = newProgress
        }
    }
}
