/*
 * Holds a backup's entity tree and name, along with its creation time in epoch milliseconds and
 * the device SDK level. An empty name is replaced with one built from that creation time.
 */
package com.dordevex.vkbackup

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar

class BackupIndex(tree_: java.util.ArrayList<BackupEntity>, name_: String) {
    public var tree: ArrayList<BackupEntity>
    public var name: String
    public var count_parts: Int = 0
    var data_time = Calendar.getInstance().time.time
    var android_ver: Int = Build.VERSION.SDK_INT

    init {
        tree = tree_
        name = name_

        // The default name takes the form "Backup: HH:mm dd.MM.yyyy", using the default time zone
        // and locale.
        if (name == "")
        {
            val cal = Calendar.getInstance()
            cal.timeInMillis = data_time
            val sdf_time = SimpleDateFormat("HH:mm")
            val sdf_data = SimpleDateFormat("dd.MM.yyyy")
            name = "Backup: " + sdf_time.format(cal.time) + " " + sdf_data.format(cal.time)
        }
    }
}
