/*
 * Reacts to connectivity broadcasts by sending "playBackup" to WorkerService when the new network
 * state suits the reason stored in GlobalVars.internetLost. Wi-Fi-only mode comes from the
 * onlyWiFiConnection preference, which defaults to true.
 */
package com.dordevex.vkbackup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class NetworkReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only intents with a component are handled, and nothing happens while internetLost is
        // NETWORK_ACTIVE.
        if (intent.component != null && GlobalVars.internetLost != GlobalVars.NETWORK_ACTIVE) {
            val conn = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val wifi = context.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("onlyWiFiConnection", true)
            val networkInfo = conn.activeNetworkInfo
            if (networkInfo != null) {
                // On a non-Wi-Fi network in Wi-Fi-only mode, playBackup is sent only if the stored
                // reason is NETWORK_NOT_ACTIVE.
                if (networkInfo.type != ConnectivityManager.TYPE_WIFI && wifi) {
                    if (GlobalVars.internetLost == GlobalVars.NETWORK_NOT_ACTIVE) {
                        val intentS = Intent(context, WorkerService::class.java)
                        intentS.action = "playBackup"
                        context.startService(intentS)
                    }
                    return
                }
                val intentS = Intent(context, WorkerService::class.java)
                intentS.action = "playBackup"
                context.startService(intentS)
            } else { // сомнительно, но окей
                // With no active network, playBackup is sent only when the stored reason is
                // NOT_WIFI_USED.
                if (GlobalVars.internetLost == GlobalVars.NOT_WIFI_USED) {
                    val intentS = Intent(context, WorkerService::class.java)
                    intentS.action = "playBackup"
                    context.startService(intentS)
                }
            }
        }
    }
}
