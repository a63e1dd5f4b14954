/*
 * Shows the installed version name, a contact text with clickable e-mail, @mention and URL parts,
 * and a share button. A link click is dispatched by its match mode: e-mail opens a mail-app
 * chooser, a mention opens the Telegram app, and a URL opens a browser chooser. If no app can take
 * an e-mail or mention intent, the matched text is copied to the clipboard and a toast confirms
 * it. Statistics are sent when the screen opens with the "donat" action and when sharing.
 */
package com.dordevex.vkbackup

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkTextView

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        // Only launches carrying the "donat" action count as a donation click.
        if (intent.action == "donat")
            ServerConnect.sendStatistic(StatisticCodes.DONAT_CLICK)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.verText).text = "Версия: ${pInfo.versionName}"

        val autoLinkTextView = findViewById<AutoLinkTextView>(R.id.linksView)

        autoLinkTextView.addAutoLinkMode(AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_URL)
        autoLinkTextView.setEmailModeColor(Color.BLUE)
        autoLinkTextView.setMentionModeColor(Color.BLUE)
        autoLinkTextView.setUrlModeColor(Color.BLUE)

        // Fetched once so both clipboard fallbacks share the same manager.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        autoLinkTextView.setAutoLinkOnClickListener { autoLinkMode, matchedText ->
            if (AutoLinkMode.MODE_EMAIL == autoLinkMode) { // тут же проверю, может, в прил. почты не установлены
                // The subject is URI-encoded so it stays valid inside the mailto query.
                val uriText = "mailto:$matchedText" + "?cc=" + "" + "&subject=" +  Uri.encode("VkBackup") + "&body=" + ""

                val email = Intent(Intent.ACTION_SENDTO)
                email.data = Uri.parse(uriText)

                // Catching ActivityNotFoundException means a device with no mail app gets the
                // address copied instead of crashing.
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."))
                } catch (e: ActivityNotFoundException) {
                    val clip = ClipData.newPlainText("text", matchedText)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Почта скопирована", Toast.LENGTH_SHORT).show()
                }
            }
            else if (AutoLinkMode.MODE_MENTION == autoLinkMode) {
                val telegram = Intent(Intent.ACTION_VIEW)
                telegram.data = Uri.parse("http://t.me/${matchedText.removePrefix(" @")}")
                // Pinning the package limits the intent to the Telegram app; if it is absent,
                // startActivity throws and the catch copies the nickname.
                telegram.setPackage("org.telegram.messenger")
                try {
                    startActivity(telegram)
                } catch (e: ActivityNotFoundException) {
                    val clip = ClipData.newPlainText("text", matchedText)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Никнейм Telegram скопирован", Toast.LENGTH_SHORT).show()
                }
            }
            else if (AutoLinkMode.MODE_URL == autoLinkMode) {
                // A URL match can begin with a space, which is trimmed before parsing.
                val uri = Uri.parse(matchedText.removePrefix(" "))
                val browser = Intent(Intent.ACTION_VIEW, uri)
                startActivity(Intent.createChooser(browser, "Browser"))
            }
        }

        autoLinkTextView.setAutoLinkText("По всем вопросам и багам:\nПочта: help@mail.example\nTelegram: @helpdesk_contact\nКанал с новостями: https://channel.example/news")

        findViewById<Button>(R.id.shareApp).setOnClickListener {
            ServerConnect.sendStatistic(StatisticCodes.SHARE_APP)
            startActivity(shareApp())
        }
    }

    /**
     * The Up arrow acts like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        /**
         * Wraps a plain-text send of the store link in a chooser. Being in the companion, it needs
         * no activity instance.
         */
        fun shareApp(): Intent {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.dordevex.vkbackup")
            return Intent.createChooser(shareIntent, "Share with Friends")
        }
    }
}
