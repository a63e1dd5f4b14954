/*
 * Holds the shared state of one restore, which clear resets and binds to a WorkerService;
 * backupPartsUrls must then be filled before getRestoreZipFile is used. Part zips are downloaded
 * on demand, and only the most recently downloaded part stays open, so asking for files part by
 * part avoids repeated downloads.
 */
package com.dordevex.vkbackup

import net.lingala.zip4j.ZipFile

class RestoreVars
{
    companion object
    {
        var backupPartsUrls: Array<String>? = null
        var network_error = false
        var current_part = -1
        var zipFile: ZipFile? = null
        lateinit var workerService: WorkerService

        fun clear(service: WorkerService)
        {
            backupPartsUrls = null
            network_error = false
            current_part = -1
            zipFile = null

            workerService = service
        }

        // the part's zip, downloaded to tempPath/part.zip once for all the files that it holds
        fun getRestoreZipFile(part: Int): ZipFile?
        {
            if (part != current_part) {
                try {
                    doDownload(backupPartsUrls!![part], "part.zip", true, workerService)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A null backupPartsUrls or an index out of range also throws inside the try
                    // and ends here as a network error. current_part keeps its old value, so the
                    // next call for this part downloads it again.
                    network_error = true
                    return null
                }
                current_part = part
                zipFile = ZipFile(GlobalVars.tempPath + "/" + "part.zip", workerService.getBackupPassword().toCharArray())
            }
            return zipFile
        }
    }
}
