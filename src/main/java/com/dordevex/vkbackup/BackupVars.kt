/*
 * Keeps shared backup state in a companion object: part counters, a zip archive, error and save
 * flags, and a cached preference. clear resets the mutable fields and binds the WorkerService that
 * getBackup_only_new_files uses to read preferences, so clear must run before that getter.
 * getZipParameters returns new settings for DEFLATE-compressed, AES-256 encrypted entries.
 */
package com.dordevex.vkbackup

import android.content.Context
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

class BackupVars
{
    companion object
    {
        var part_point = 0L
        val BACKUP_PART_SIZE = 1503657984L
        lateinit var zipFile: ZipFile
        var part_count = 0
        var name_part = ""
        var save_backup = false
        var network_error = false
        // Null means not read yet; clear sets it back to null, so the next getter call reads the
        // preference again.
        var _backup_only_new : Boolean? = null
        lateinit var workerService: WorkerService

        fun clear(service: WorkerService)
        {
            part_point = 0L
            part_count = 0
            name_part = ""
            save_backup = false
            network_error = false
            _backup_only_new = null

            workerService = service
        }

        fun getZipParameters() = ZipParameters().apply {
            compressionMethod = CompressionMethod.DEFLATE
            compressionLevel = CompressionLevel.NORMAL
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        }

        fun getBackup_only_new_files(): Boolean
        {
            if(_backup_only_new==null)
                // A missing BackupOnlyNew key counts as true.
                _backup_only_new = workerService.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("BackupOnlyNew", true)

            return _backup_only_new!!
        }
    }
}
