/*
 * A network callback that restarts WorkerService with the action "playBackup" when connectivity
 * changes. Whether it does so depends on the shared GlobalVars.internetLost state and on the
 * owner's WiFi-only setting.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class WorkerServiceOnCreateClosure(private val connectivityService: ConnectivityManager,
                                   private val owner: WorkerService,private val ws:WorkerService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // Nothing happens while the state is NETWORK_ACTIVE.
        if (GlobalVars.internetLost != GlobalVars.NETWORK_ACTIVE) {
            val activeNetwork =
                connectivityService.getNetworkCapabilities(network)!!
            // A WiFi network, or WiFi-only turned off, starts the backup. Otherwise it starts only
            // when the state is NETWORK_NOT_ACTIVE.
            if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !owner.getOnlyWiFiConnection()) {
                val serviceIntent = Intent(ws, WorkerService::class.java)
                serviceIntent.action = "playBackup"
                ws.startService(serviceIntent)
            } else if (GlobalVars.internetLost == GlobalVars.NETWORK_NOT_ACTIVE) {
                val serviceIntent = Intent(ws, WorkerService::class.java)
                serviceIntent.action = "playBackup"
                ws.startService(serviceIntent)
            }
        }
    }

    /**
     * Losing a network restarts the service only when the state is NOT_WIFI_USED.
     */
    override fun onLost(network: Network) {
        if (GlobalVars.internetLost == GlobalVars.NOT_WIFI_USED) {
            val serviceIntent = Intent(ws, WorkerService::class.java)
            serviceIntent.action = "playBackup"
            ws.startService(serviceIntent)
        }
    }
}
