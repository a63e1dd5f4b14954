/*
 * Runs as an Android service that backs up chosen folders into zip parts opened with the backup
 * password, uploads each part and a final index, restores files from backup parts, and scans
 * folders for files that are new since the last backup. Commands arrive either as intent actions
 * in onStartCommand or as Messenger messages handled by IncomingHandler on its own HandlerThread,
 * and long tasks then run on fresh threads. A backup walks each folder in dirs through parseDir,
 * which streams file bytes into the current part through BackupVars and uploads a part once it
 * fills. Work is coordinated through the shared GlobalVars.PROCESS_WORK flag, which the loops poll
 * to stop early, and a semaphore that holds a backup until the network is usable. The
 * 'backupStart', 'restoreStart' and 'parserNewFilesStart' preference flags stay true while a task
 * runs, so a restart after a crash can report interrupted work.
 */
package com.dordevex.vkbackup

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.FileOutputStream

import java.util.Scanner
import java.util.concurrent.Semaphore

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

/**
 * onCreate must run before any task, because it sets GlobalVars.tempPath, GlobalVars.workerS and
 * the messanger that the task methods and onBind dereference.
 */
class WorkerService : Service() {

    companion object {
        /**
         * Holds folder tree URIs on Android Q and later, or plain filesystem paths before that, as
         * read from dirs.txt. Backup and the new-file scan iterate it, and restore reuses these
         * strings as the names of the top-level index entries.
         */
        var dirs = ArrayList<String>()
        init {
            // Runs on first access to the companion, so the native library is loaded before any of
            // the external functions below can be called.
            System.loadLibrary("native-lib")
        }

        /**
         * Reads dirs.txt line by line and drops duplicate lines. With add_to_index, each folder
         * not already in the old dirs list has its current files appended to newFilesIndex.txt, so
         * those files count as new on the next only-new-files backup. For example, with old dirs
         * [A] and a file holding A, B, B, the result is [A, B] and only B is indexed. Any
         * exception, such as a missing file, is printed and leaves dirs unchanged.
         */
        fun readBackupDirs(add_to_index: Boolean, workerService: WorkerService) {
            try {
                val temp_dirs = ArrayList<String>()
                val inp = workerService.openFileInput("dirs.txt")
                val s = Scanner(inp)
                while (s.hasNextLine()) {
                    val line = s.nextLine()
                    if(!temp_dirs.contains(line))
                        temp_dirs.add(line)
                }
                inp.close()

                if(add_to_index)
                    for(dir_path in temp_dirs)
                        if(!dirs.contains(dir_path))
                            workerService.addDirToNewFileIndex(dir_path)

                // The list is swapped in only after the comparison above, which has to run against
                // the previous list to find the newly added folders.
                dirs = temp_dirs
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Debug dump that prints the index tree recursively; an entry whose tree is null is
         * printed as a file with its backup name and parts.
         */
        fun readDir(tree: ArrayList<BackupEntity>) {
            for (ent in tree) {
                println(ent.name)
                if(ent.tree == null) {
                    println("file======")
                    println(ent.backup_name)
                    println(ent.parts)
                    continue
                }

                println("dir ==========================")
                readDir(ent.tree!!)
                println("==============================")
            }
        }

        /**
         * Walks the tree recursively and turns each file's parts from an ArrayList<Int> into an
         * IntArray. It requires parts of every file entry to hold an ArrayList<Int>; any other
         * value makes the cast throw ClassCastException.
         */
        fun rebuildIndex(tree: ArrayList<BackupEntity>) {
            for (ent in tree) {
                if(ent.tree == null) {
                    ent.parts = (ent.parts as ArrayList<Int>).toIntArray()
                    continue
                }
                rebuildIndex(ent.tree!!)
            }
        }

        /**
         * Deletes everything inside dir, depth first, but keeps dir itself. dir must be an
         * existing directory, since listFiles returns null otherwise and iterating it throws.
         */
        fun removeDir(dir: File) {
            for (f in dir.listFiles()) {
                if(f.isDirectory)
                    removeDir(f)
                f.delete()
            }
        }

        /**
         * Implemented in native-lib. getFileTimeCreate takes a raw descriptor number, so callers
         * invoke it inside use on an open ParcelFileDescriptor, before the descriptor is closed.
         */
        external fun genBackupIndex(index: BackupIndex): ByteArray
        external fun genIndexByData(data: ByteArray): BackupIndex
        external fun getFileTimeCreate(fd: Int): Long
    }


    /**
     * Running byte total of new files during a check-mode scan; parserNewFiles resets it to 0
     * before each scan.
     */
    var sizeNewFiles = 0L
    /**
     * Index lines of new files collected by a non-check scan, then written to newFilesIndex.txt.
     */
    var newFilesIndex = ArrayList<String>()
    /**
     * Lines loaded from newFilesIndex.txt; a file whose "path:lastModified:created" line appears
     * here counts as new even when both its times are older than the last backup.
     */
    var lastNewFilesIndex = ArrayList<String>()

    /**
     * Cached preference values where 0 means not yet loaded; the scan and backup methods reset
     * them to 0 so the getters re-read the preferences.
     */
    var _timePredBackup : Long = 0L
    var _sizeNewFilesToBackup : Long = 0L

    /**
     * Created in onCreate around inHandler; onBind hands out its binder and sendToActivity sets it
     * as replyTo on outgoing messages.
     */
    var messanger: Messenger? = null
    var inHandler: IncomingHandler? = null
    var notifyManager: NotifyManager? = null
    /**
     * Replaced by the replyTo of every incoming message, so replies go to the most recent sender;
     * sendToActivity does nothing while it is null.
     */
    var replyToActivityMsgr: Messenger? = null
    var networkCallback: WorkerServiceOnCreateClosure? = null
    var networkReceiver: NetworkReceiver? = null


    /**
     * Falls back to GlobalVars.def_pass when no password has been saved.
     */
    fun getBackupPassword() : String {
        return getSharedPreferences("data",Context.MODE_PRIVATE)
                .getString("backupPassword", GlobalVars.def_pass)!!
    }

    fun getBackup_hidden() : Boolean {
        return getSharedPreferences("data",Context.MODE_PRIVATE)
                .getBoolean("backupHidden", false)
    }


    // returns true when the work was stopped or an upload failed
    fun parseDir(dir: DocumentFile, tree: ArrayList<BackupEntity>, path: String,
                 datatime: Long, path_to_index: String) : Boolean {
        // The parameters object is fetched once per directory call and reused; only fileNameInZip
        // changes per file. path is the display path shown in notifications, while path_to_index
        // starts with the folder URI and forms the key stored in newFilesIndex.txt.
        val zip_param = BackupVars.getZipParameters()

        for (f in dir.listFiles()) {
            if (!GlobalVars.PROCESS_WORK)
                return true

            // Skips entries with an empty name, and names starting with a dot unless hidden backup
            // is enabled; for example ".nomedia" is skipped while backupHidden is false.
            if (f.name!!.isNotEmpty() && !(f.name!![0] == '.' && !getBackup_hidden()))
                if (f.isDirectory) {

                    val file_map = BackupEntity(f.name!!, true)
                    val new_fm_path = path + "/" + f.name
                    val new_path_for_new_files = path_to_index+"/"+f.name

                    // The subfolder entity is added to tree before the error check, so on a stop
                    // or failed upload the partly filled subtree is still kept in the index.
                    val sub_err = parseDir(f, file_map.tree!!, new_fm_path, datatime, new_path_for_new_files)
                    tree.add(file_map)
                    if(sub_err)
                        return true
                } else if (f.isFile){
                    // In only-new-files mode a file is kept when it was modified or created after
                    // the last backup time, or its index line is in lastNewFilesIndex. For
                    // example, with a last backup time of 1000, a file modified at 900 and created
                    // at 800 that is not listed is skipped.
                    if(BackupVars.getBackup_only_new_files()){
                        val fd = contentResolver.openFileDescriptor(f.uri, "r")
                        val time_create = fd!!.use { getFileTimeCreate(it.fd) }

                        val str_fm = path_to_index+"/"+f.name+":"+f.lastModified()+":"+time_create

                        // The empty body with else continue acts as a negated condition: matching
                        // files fall through to the backup steps below.
                        if(f.lastModified() > getTimePredBackup()
                            || time_create > getTimePredBackup()
                            || lastNewFilesIndex.contains(str_fm))
                        {
                        }else continue
                    }

                    // save_backup turns true once any file passes the filter, even one skipped
                    // later for zero length; startBackupTask reads it to tell "nothing found"
                    // apart from a finished run.
                    BackupVars.save_backup = true
                    notifyManager!!.backupRestoreNotify(path + "/" + f.name)

                    if (!GlobalVars.PROCESS_WORK)
                        return true

                    var f_len = f.length()
                    // Empty files get a notification but no index entry and no zip content.
                    if (f_len == 0L)
                        continue

                    // The entity's backup_name becomes the entry name inside every part this file
                    // spans, and restoreDir looks up the same name in each part.
                    val fm = BackupEntity(f.name!!, false)
                    tree.add(fm)

                    val fd = contentResolver.openInputStream(f.uri)
                    // fpis wraps the file stream for the whole file; out_len is set before each
                    // addStream call to the number of bytes that belong in the current part.
                    val fpis = FilePartsInputStream(fd!!)

                    zip_param.fileNameInZip = fm.backup_name
                    val parts = ArrayList<Int>()
                    // BackupVars.part_point counts bytes already in the current part and persists
                    // across files, so small files share a part. For example, with a part size of
                    // 100, part_point 30 and a 150-byte file: the first chunk is 70, part_point
                    // reaches 100 and the part is uploaded; the second chunk of 80 goes into the
                    // next part, which stays open with part_point 80 for the following files.
                    while (f_len != 0L) {
                        if (f_len > BackupVars.BACKUP_PART_SIZE - BackupVars.part_point) {
                            fpis.out_len = BackupVars.BACKUP_PART_SIZE - BackupVars.part_point
                            f_len -= fpis.out_len
                        } else {
                            fpis.out_len = f_len
                            f_len = 0L
                        }
                        BackupVars.part_point += fpis.out_len

                        // The current part number is recorded before writing, so parts lists the
                        // part numbers in file order, which restoreDir replays.
                        parts.add(BackupVars.part_count)
                        if (!GlobalVars.PROCESS_WORK) {
                            fd.close()
                            return true
                        }

                        // Writes the chunk as an entry named by zip_param.fileNameInZip into the
                        // current part's zip file under tempPath.
                        BackupVars.zipFile.addStream(fpis, zip_param)

                        if (!GlobalVars.PROCESS_WORK) {
                            fd.close()
                            return true
                        }

                        // Only a part that fills in the middle of a file is uploaded here; a part
                        // that ends exactly with a file stays open for later files and is uploaded
                        // by startBackupTask at the end.
                        if (f_len != 0L) {            //ждем пока файл загрузится и удалится
                            val fl = File(GlobalVars.tempPath+"/"+ BackupVars.name_part)

                            // uploadPart returns true on failure; the local part file is deleted
                            // whether or not the upload worked.
                            val upload_err = GlobalVars.workerS!!.uploadPart(fl, BackupVars.name_part)
                            fl.delete()
                            if (upload_err) {
                                fd.close()
                                return true
                            }

                            BackupVars.part_point = 0L
                            BackupVars.part_count++

                            BackupVars.name_part = "back"+"_"+datatime+"_"+ BackupVars.part_count+".zip"
                            // Opens the next part with the same back_<datatime>_<count>.zip
                            // pattern used for the first part in startBackupTask.
                            BackupVars.zipFile = ZipFile(GlobalVars.tempPath+"/"+ BackupVars.name_part,
                                getBackupPassword().toCharArray())
                        }
                    }
                    // Stored as an IntArray here; restoreDir also accepts a list for indexes that
                    // were not rebuilt.
                    fm.parts = parts.toIntArray()
                    fd.close()
                }
        }
        return false
    }

    /**
     * Runs on a worker thread started by onStartCommand or IncomingHandler, after the caller has
     * set PROCESS_WORK, created notifyManager and created and acquired GlobalVars.forWaitInetSem.
     */
    fun startBackupTask() {
        GlobalVars.PROCESS_WORK = true
        ServerConnect.sendStatistic(StatisticCodes.START_BACKUP)

        // With no usable network this acquire blocks, because the caller already took the only
        // permit; "playBackup" releases it once checkConnection passes, and "stopWork" releases it
        // to cancel.
        if (! checkConnection())
            GlobalVars.forWaitInetSem!!.acquire()

        // After waking, a cleared flag means the wait ended through "stopWork", so the task
        // reports a cancel instead of continuing.
        if (!GlobalVars.PROCESS_WORK) {
            notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_CANCEL)
            return }
        var check_str = GlobalVars.workerS!!.checkAccount()
        if (check_str == AccountWorker.ACC_ERR)
        {
            notifyManager!!.oneNotify(NotifyManager.ACCOUNT_ERROR)
            GlobalVars.PROCESS_WORK = false
            return
        }

        // Zeroing the cache makes getTimePredBackup re-read the preference for this run.
        _timePredBackup = 0
        // A missing newFilesIndex.txt leaves the list empty; the exception is swallowed and every
        // file is judged by its times alone.
        lastNewFilesIndex.clear()
        try {
            val inp = openFileInput("newFilesIndex.txt")
            val s = Scanner(inp)
            while (s.hasNextLine()){
                val line = s.nextLine()
                if(!lastNewFilesIndex.contains(line))
                    lastNewFilesIndex.add(line)
            }
            inp.close()
        }catch (e: Exception){
        }

        // The shared name set of BackupEntity is cleared before any entity of this run is created.
        BackupEntity.names_set.clear()

        var sharedPref = getSharedPreferences("data",Context.MODE_PRIVATE)
        // Stays true until the end of the task; if the process dies first, onStartCommand finds it
        // still set and reports an interrupted backup. The early returns above this write never
        // set it.
        sharedPref.edit().putBoolean("backupStart", true).apply()

        // BackupVars is reset before the part name and zip file are set up just below.
        BackupVars.clear(this)
        val index_files = ArrayList<BackupEntity>()
        // The index keeps index_files, so entries added to that list during the walk end up in the
        // uploaded index; its data_time also names every part.
        val backup_index = BackupIndex(index_files, "")

        BackupVars.name_part = "back"+"_"+backup_index.data_time+"_"+"0.zip"
        BackupVars.zipFile = ZipFile(GlobalVars.tempPath+"/"+ BackupVars.name_part,
                                        getBackupPassword().toCharArray())


        sendToActivity(ActivityMessenger.START_PROGRESS_ACT)
        // err stays true when no folder is parsed, but then save_backup is still false and the
        // not-found branch returns first.
        var err = true

        for (dir_uri in dirs) {
            // On Android Q and later the saved strings are tree URIs; on older versions they are
            // filesystem paths.
            val tree = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                DocumentFile.fromTreeUri(this, Uri.parse(dir_uri))!!
            else
                DocumentFile.fromFile(File(dir_uri))

            // An unreadable folder is skipped without an index entry.
            if (!tree.canRead()) {
                println("can't read dir: $dir_uri")
                continue
            }

            // The top-level entity is named by the saved URI or path, which startRestoreTask later
            // parses to find where to restore.
            val file_map = BackupEntity(dir_uri, true)

            err = parseDir(tree, file_map.tree!!, tree.name!!, backup_index.data_time, dir_uri)

            // Added even when parseDir reported an error, so the index matches what was written so
            // far.
            index_files.add(file_map)
            if(err)
                break
        }

        // No file passed the filter, so nothing is uploaded; the flags are cleared here because
        // this branch returns before the shared clean-up at the end.
        if (!BackupVars.save_backup){
            GlobalVars.PROCESS_WORK = false
            notifyManager!!.oneNotify(NotifyManager.BACKUP_FILES_NOT_FOUND)
            ServerConnect.sendStatistic(StatisticCodes.NEW_FILES_NOT_FOUND)
            sharedPref.edit().putBoolean("backupStart", false).apply()
            return
        }

        // part_point 0 means the last part was already uploaded and replaced by an empty one, so
        // there is nothing pending.
        if (!err && BackupVars.part_point != 0L) {                   //последняя часть
            val fl = File(GlobalVars.tempPath+"/"+ BackupVars.name_part)
            err = GlobalVars.workerS!!.uploadPart(fl, BackupVars.name_part)
            fl.delete()
        }

        if(!err) {
            // Parts are numbered from 0, so a final part_count of 2 means parts 0, 1 and 2, which
            // is three parts.
            backup_index.count_parts = BackupVars.part_count+1

            //отправить конфиг файл
            val config_err = GlobalVars.workerS!!.uploadConfigFile(backup_index)
            // A cleared flag at this point means the user stopped the work, which is reported as a
            // cancel instead of an error.
            if (GlobalVars.PROCESS_WORK) {
                if (config_err) {
                    // network_error selects the no-connection notice; any other upload failure
                    // gets the general error notice.
                    if (BackupVars.network_error){
                        notifyManager!!.oneNotify(NotifyManager.UPLOAD_PART_ERROR)            //нет интернета
                        ServerConnect.sendStatistic(StatisticCodes.NETWORK_ERROR)
                    }
                    else{
                        notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_END_ERROR)           //ошибка вк
                        ServerConnect.sendStatistic(StatisticCodes.BACKUP_ERROR)
                    }
                }
                else {
                    // Opening without append truncates newFilesIndex.txt to empty, since every
                    // listed file is now in this backup.
                    var f = openFileOutput("newFilesIndex.txt", Context.MODE_PRIVATE)
                    f.close()

                    // Later only-new-files scans compare file times against this moment.
                    sharedPref.edit().putLong("timePredBackup", System.currentTimeMillis()).apply()

                    notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_END_DONE)
                    ServerConnect.sendStatistic(StatisticCodes.BACKUP_DONE, backup_index.count_parts.toString())
                }
            } else
                notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_CANCEL)
        } else {
            // Same reporting as a failed config upload: network error, other error, or cancel when
            // the flag was cleared.
            if (GlobalVars.PROCESS_WORK) {
                if (BackupVars.network_error){
                    notifyManager!!.oneNotify(NotifyManager.UPLOAD_PART_ERROR)            //нет интернета
                    ServerConnect.sendStatistic(StatisticCodes.NETWORK_ERROR)
                }
                else{
                    notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_END_ERROR)           //ошибка вк
                    ServerConnect.sendStatistic(StatisticCodes.BACKUP_ERROR)
                }
            }else
                notifyManager!!.oneNotify(NotifyManager.PROCESS_BACKUP_CANCEL)
        }

        // Reached after every path except the early returns and the not-found branch, so this is
        // where a finished backup releases PROCESS_WORK and clears backupStart.
        GlobalVars.PROCESS_WORK = false
        sharedPref.edit().putBoolean("backupStart", false).apply()
    }

    /**
     * Rebuilds ents under tree. An entity with a null backup_name is a folder, reused if a child
     * with that name exists or created otherwise. A file is reassembled by appending its chunk
     * from each listed part in order.
     */
    fun restoreDir(tree: DocumentFile, ents: ArrayList<BackupEntity>, path: String) {
        for (ent in ents) {
            if (!GlobalVars.PROCESS_WORK)
                return

            if (ent.backup_name == null) {
                var new_tree: DocumentFile? = tree.findFile(ent.name)
                if (new_tree == null) {
                    new_tree = tree.createDirectory(ent.name)
                }

                restoreDir(new_tree!!, ent.tree!!, path + "/" + ent.name)

            } else {
                notifyManager!!.backupRestoreNotify(path + "/" + ent.name)

                var news_fm = tree.findFile(ent.name)
                if (news_fm == null){
                    news_fm = tree.createFile("data", ent.name)
                }

                // Mode "wt" truncates an existing file, so restored content replaces it instead of
                // being appended.
                val fd = contentResolver.openOutputStream(news_fm!!.uri, "wt")

                // parts may still be a list when the index was not rebuilt
                val parts = if (ent.parts!! is ArrayList<*>) (ent.parts!! as ArrayList<Int>).toIntArray()
                            else ent.parts!! as IntArray

                for (part in parts) {
                    // Each part zip is fetched by its number in the order recorded during backup.
                    val partZip = RestoreVars.getRestoreZipFile(part)

                    if (!GlobalVars.PROCESS_WORK) {
                        fd!!.close()
                        return
                    }

                    // Every part holds one contiguous chunk under the same entry name; with parts
                    // [3, 4], part 3's chunk is written first and part 4's chunk is appended to
                    // it.
                    val fileHeader = partZip!!.getFileHeader(ent.backup_name)
                    val input = partZip.getInputStream(fileHeader)

                    var read = 0
                    val bytes = ByteArray(2048)

                    // Copies in 2048-byte blocks; read returns -1 at the end of the entry, which
                    // ends the loop.
                    while (input.read(bytes).also { read = it } > 0) {
                        fd!!.write(bytes, 0, read)
                        if (!GlobalVars.PROCESS_WORK) {
                            input.close()
                            fd.close()
                            return
                        }
                    }
                    input.close()
                }

                fd!!.close()
                println("file: ${ent.name}")
            }
        }
    }

    /**
     * Runs on a worker thread. The non-check scan first saves files that are currently new to
     * newFilesIndex.txt, so they still count as new after timePredBackup moves to the end of this
     * restore.
     */
    fun startRestoreTask(backup: Backup) {
        ServerConnect.sendStatistic(StatisticCodes.RESTORE_START)
        GlobalVars.PROCESS_WORK = true
        parserNewFiles(false)

        val sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE)
        // While true, a restart reads this as an interrupted restore and reports an error.
        sharedPref.edit().putBoolean("restoreStart", true).apply()

        RestoreVars.clear(this)
        // RestoreVars receives the part URLs from the chosen backup before any part is requested.
        RestoreVars.backupPartsUrls = backup.parts_urls

        sendToActivity(ActivityMessenger.START_PROGRESS_ACT)
        // 0 means done, 1 means a general error, 2 means a wrong password.
        var fin_status = 0

        try {
            // Each top-level entry's name is the URI or path of the original folder, so files are
            // restored into the same place.
            for (ent in backup.index!!.tree) {
                val tree = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DocumentFile.fromTreeUri(this, Uri.parse(ent.name))!! else
                    DocumentFile.fromFile(File(ent.name))

                // A folder without both read and write access is skipped with only a printed
                // message.
                if (tree.canWrite() && tree.canRead()) {
                    println(ent.name)
                    restoreDir(tree, ent.tree!!, tree.name!!)
                } else println("prem not found")

                if(!GlobalVars.PROCESS_WORK)
                    break
            }


        }catch (e: ZipException){
            // A wrong password is told apart from other zip errors so the user gets a specific
            // notice.
            if (e.type == ZipException.Type.WRONG_PASSWORD) {
                fin_status = 2
            } else {
                e.printStackTrace()
                fin_status = 1
            }
        }catch (e: Throwable){
            e.printStackTrace()
            fin_status = 1
        }

        // Removes a leftover part.zip under tempPath from the download.
        val fl = File(GlobalVars.tempPath+"/"+"part.zip")
        if(fl.exists())
            fl.delete()

        if(GlobalVars.PROCESS_WORK) {
            // A network error takes precedence over fin_status when choosing the notice.
            if(RestoreVars.network_error) {
                notifyManager!!.oneNotify(NotifyManager.DOWNLOAD_PART_ERROR)        //нет интернета
                ServerConnect.sendStatistic(StatisticCodes.NETWORK_ERROR)
            }
            else
                when (fin_status) {
                    2 -> {
                        notifyManager!!.oneNotify(NotifyManager.RESTORE_WRONG_PASS)         //ошибка пароля
                        ServerConnect.sendStatistic(StatisticCodes.RESTORE_WRONG_PASS)
                    }
                    1 -> {
                        notifyManager!!.oneNotify(NotifyManager.PROCESS_RESTORE_END_ERROR)         //ошибка вк
                        ServerConnect.sendStatistic(StatisticCodes.RESTORE_ERROR)
                    }
                    0 -> {
                        notifyManager!!.oneNotify(NotifyManager.PROCESS_RESTORE_END_DONE)
                        ServerConnect.sendStatistic(StatisticCodes.RESTORE_DONE)
                    }
                }
        } else{
            notifyManager!!.oneNotify(NotifyManager.PROCESS_RESTORE_CANCEL)
            ServerConnect.sendStatistic(StatisticCodes.RESTORE_CANCEL)
        }
        // Written whatever the outcome, so restored files, whose times are earlier than this
        // moment, are not treated as new by the next scan.
        sharedPref.edit().putLong("timePredBackup", System.currentTimeMillis()).apply()
        sharedPref.edit().putBoolean("restoreStart", false).apply()

        GlobalVars.PROCESS_WORK = false
    }

    /**
     * Loads the last backup time lazily; the default of 10 before any backup makes almost every
     * file newer than it. A stored value of 0 is re-read on every call.
     */
    fun getTimePredBackup(): Long {
        if(_timePredBackup == 0L){
            val sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE)
            _timePredBackup = sharedPref.getLong("timePredBackup", 10)
        }

        return _timePredBackup
    }

    /**
     * Loads the size threshold lazily; the default 209715200 bytes equals 200 × 1024 × 1024.
     */
    fun getSizeNewFilesToBackup(): Long {
        if(_sizeNewFilesToBackup == 0L){
            val sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE)
            _sizeNewFilesToBackup = sharedPref.getLong("sizeNewFilesToBackup", 209715200)
        }

        return _sizeNewFilesToBackup   //200 Мб
    }

    /**
     * Walks dir recursively with the same hidden-name filter and newness test as parseDir. With
     * checkToBackup false it collects the index lines of new files; with true it sums their sizes
     * and returns true once the total exceeds the threshold. For example, with a 200 MB threshold,
     * new files of 150 MB and 60 MB return true on the second file. The true result unwinds every
     * level at once.
     */
    fun parserNewFilesDir(dir: DocumentFile, path: String, checkToBackup: Boolean): Boolean {
        for (f in dir.listFiles())
            if (f.name!!.isNotEmpty() && !(f.name!![0] == '.' && !getBackup_hidden()))
                if (f.isFile) {
                    val fd = contentResolver.openFileDescriptor(f.uri, "r")
                    val time_create = fd!!.use { getFileTimeCreate(it.fd) }

                    val str = path+"/"+f.name+":"+f.lastModified()+":"+time_create

                    if(f.lastModified() > getTimePredBackup()
                        || time_create > getTimePredBackup()
                        || lastNewFilesIndex.contains(str)
                        ) {
                        if(!checkToBackup) {
                            newFilesIndex.add(str)
                        }else{
                            println(str)
                            println(getTimePredBackup())
                            println(lastNewFilesIndex.contains(str))

                            sizeNewFiles += f.length()

                            if (sizeNewFiles > getSizeNewFilesToBackup())
                                return true
                        }
                    }
                }else if (f.isDirectory) {
                        // A true result from a subfolder stops this level too, so the scan ends at
                        // the first crossing of the threshold.
                        if (parserNewFilesDir(f, path+"/"+f.name, checkToBackup))
                            return true
                    } else println("not dir not file: $f")
        return false
    }

    /**
     * Check mode runs as its own task: it sets PROCESS_WORK and parserNewFilesStart and creates a
     * notifier. Non-check mode is called from startRestoreTask and only rewrites
     * newFilesIndex.txt.
     */
    fun parserNewFiles(checkToBackup: Boolean) {
        val sharedPref = getSharedPreferences("data", Context.MODE_PRIVATE)

        if(checkToBackup) {
            GlobalVars.PROCESS_WORK = true
            ServerConnect.sendStatistic(StatisticCodes.FIND_NEW_FILES_START)

            sharedPref.edit().putBoolean("parserNewFilesStart", true).apply()
        }

        // Clears the lists and cached values left by earlier scans, so the preferences and the
        // index file are read again.
        newFilesIndex.clear()
        var err = false
        lastNewFilesIndex.clear()

        try {
            val inp = openFileInput("newFilesIndex.txt")
            val s = Scanner(inp)
            while (s.hasNextLine()){
                val line = s.nextLine()
                if(!lastNewFilesIndex.contains(line))
                    lastNewFilesIndex.add(line)
            }
            inp.close()
        }catch (e: Exception) { }

        _timePredBackup = 0
        _sizeNewFilesToBackup = 0
        sizeNewFiles = 0

        if(checkToBackup)
            // parserNewFilesDir returns true only in check mode, so the notifyManager dereference
            // below runs only after this assignment.
            notifyManager = NotifyManager(NotifyManager.PARSE_NEW_MODE, this)

        for (dir in dirs) {
            val tree = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                DocumentFile.fromTreeUri(this, Uri.parse(dir))!!
            else
                DocumentFile.fromFile(File(dir))

            if(parserNewFilesDir(tree, dir, checkToBackup)) {
                err = true
                ServerConnect.sendStatistic(StatisticCodes.NEW_FILES_FOUND)
                notifyManager!!.oneNotify(NotifyManager.VOLUME_BACKUP_ACHIEVE)
                break
            }
        }

        if (!checkToBackup) {
            // MODE_PRIVATE overwrites the file with the collected lines, which include every file
            // still new by time or listed before.
            val f = openFileOutput("newFilesIndex.txt", Context.MODE_PRIVATE)
            for (str in newFilesIndex) {
                val b = (str + "\n").toByteArray()
                f.write(b)
            }
            f.close()
        }else if (!err) {
            ServerConnect.sendStatistic(StatisticCodes.NEW_FILES_NOT_FOUND)
            // Nothing reached the threshold, so the foreground notification is removed.
            stopForeground(true)
        }

        if(checkToBackup) {
            GlobalVars.PROCESS_WORK = false
            sharedPref.edit().putBoolean("parserNewFilesStart", false).apply()
        }
    }

    /**
     * Writes one "path:lastModified:created" line per file under dir, regardless of time, applying
     * the hidden-name filter; the line format matches the keys built in parseDir and
     * parserNewFilesDir.
     */
    fun parseAddToIndex(dir: DocumentFile, stream: FileOutputStream, path: String){
        for (f in dir.listFiles()) {
            if (f.name!!.isNotEmpty() && !(f.name!![0] == '.' && !getBackup_hidden()))
                if (f.isFile) {
                    val fd = contentResolver.openFileDescriptor(f.uri, "r")
                    val time_create = fd!!.use { getFileTimeCreate(it.fd) }

                    val str = path+"/"+f.name+":"+f.lastModified()+":"+time_create+"\n"
                    val b = str.toByteArray()
                    stream.write(b)
                }else if (f.isDirectory) {
                    parseAddToIndex(f, stream, path+"/"+f.name)
                }
        }
    }

    /**
     * MODE_APPEND keeps the existing lines, so adding a folder only adds its own files to the
     * index.
     */
    fun addDirToNewFileIndex(dir_uri: String){
        val index_file = openFileOutput("newFilesIndex.txt", MODE_APPEND)

        val tree = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DocumentFile.fromTreeUri(this, Uri.parse(dir_uri))!! else
            DocumentFile.fromFile(File(dir_uri))

        parseAddToIndex(tree, index_file, dir_uri)

        index_file.close()
    }

    /**
     * Does nothing until a message has supplied replyToActivityMsgr; a RemoteException, for
     * example when the receiving side is gone, is only printed.
     */
    fun sendToActivity(what: Int, obj: Any? = null){
        if (replyToActivityMsgr != null){
            val msg = Message.obtain(null, what)
            if(obj != null)
                msg.obj = obj
            msg.replyTo = messanger

            try {
                replyToActivityMsgr!!.send(msg)
            }catch (e: RemoteException){
                e.printStackTrace()
            }
        }
    }

    /**
     * Defaults to true, so uploads wait for Wi-Fi unless the user turns this off.
     */
    fun getOnlyWiFiConnection() : Boolean {
        return getSharedPreferences("data",Context.MODE_PRIVATE)
            .getBoolean( "onlyWiFiConnection", true)
    }

    /**
     * Returns true when the active network is Wi-Fi, or when any network is active and Wi-Fi-only
     * is off. Otherwise it records the reason in GlobalVars.internetLost, shows a notice and sends
     * a statistic. On Android M and later it reads network capabilities; older versions use
     * NetworkInfo. notifyManager must be set before a failing check.
     */
    fun checkConnection(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork
            if(network != null) {
                val nc = cm.getNetworkCapabilities(network)
                if (nc!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !getOnlyWiFiConnection()) {
                    GlobalVars.internetLost =  GlobalVars.NETWORK_ACTIVE
                    return true
                } else{
                    GlobalVars.internetLost =  GlobalVars.NOT_WIFI_USED
                    notifyManager!!.useNotWiFiOrInternetLost(false)
                    ServerConnect.sendStatistic(StatisticCodes.NETWORK_STAT, "not wifi")
                }
            } else{
                GlobalVars.internetLost =  GlobalVars.NETWORK_NOT_ACTIVE
                notifyManager!!.useNotWiFiOrInternetLost(true)
                ServerConnect.sendStatistic(StatisticCodes.NETWORK_STAT, "off")
            }
        } else{
            val activeNetwork = cm.activeNetworkInfo
            if(activeNetwork != null) {
                if (activeNetwork.type == ConnectivityManager.TYPE_WIFI || !getOnlyWiFiConnection()) {
                    GlobalVars.internetLost =  GlobalVars.NETWORK_ACTIVE
                    return true
                } else{
                    GlobalVars.internetLost =  GlobalVars.NOT_WIFI_USED
                    notifyManager!!.useNotWiFiOrInternetLost(false)
                    ServerConnect.sendStatistic(StatisticCodes.NETWORK_STAT, "not wifi")
                }
            } else{
                GlobalVars.internetLost =  GlobalVars.NETWORK_NOT_ACTIVE
                notifyManager!!.useNotWiFiOrInternetLost(true)
                ServerConnect.sendStatistic(StatisticCodes.NETWORK_STAT, "off")
            }
        }

        return false
    }

    override fun onBind(intent: Intent): IBinder {
        // Valid only after onCreate has created messanger.
        return messanger!!.binder
    }

    override fun onCreate() {
        super.onCreate()

        // On Android N and later a default-network callback is registered; older versions use the
        // connectivity broadcast. onDestroy unregisters whichever one was set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val conMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            conMgr.registerDefaultNetworkCallback(WorkerServiceOnCreateClosure(conMgr, this, this).also { networkCallback = it })
        }
        else {
            registerReceiver(NetworkReceiver().also { networkReceiver = it }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        ServerConnect.workerService = this

        val path = this.filesDir
        if (!path.exists())
            path.mkdir()

        //connect to server
        Thread {
            // Started on a separate thread so the server connection does not block onCreate on the
            // main thread.
            ServerConnect.connectServer(path.absolutePath)
        }.start()


        GlobalVars.tempPath = path.absolutePath+"/"+"temp"
        GlobalVars.avaPath = path.absolutePath+"/"+"profile_ava.jpg"

        val dir_bcl = File(path.absolutePath+"/files/bc")
        if (!dir_bcl.exists())
            dir_bcl.mkdir()

        val dir_temp = File(GlobalVars.tempPath)
        if (dir_temp.exists()) {
            // An existing temp folder is emptied of parts left by an earlier run, and the folder
            // itself is kept.
            removeDir(dir_temp)
        }else dir_temp.mkdirs()


        println("ex: "+dir_temp.exists())

        // Incoming messages are handled on this thread's looper instead of the main thread;
        // onDestroy quits the looper.
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND)
        thread.start()

        inHandler = IncomingHandler(thread.looper, this)
        messanger = Messenger(inHandler)

        GlobalVars.workerS = AccountWorker(this, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        networkReceiver?.let { unregisterReceiver(it) }
        // Stops the handler thread so no more messages are processed after the service is gone.
        inHandler?.looper?.quit()
        println("destroy==================")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var need_start = true
        val was_working = GlobalVars.PROCESS_WORK       // a task started below sets the flag at once

        if (intent != null) {
            when (intent.action) {
                "startBackup" -> {
                    if (GlobalVars.PROCESS_WORK)
                        Toast.makeText(this,"Нельзя запускать несколько задач одновременно!",Toast.LENGTH_SHORT).show()
                    else {
                        GlobalVars.PROCESS_WORK = true
                        notifyManager = NotifyManager(NotifyManager.BACKUP_MODE, this)
                        notifyManager!!.closeOneNotify()

                        // A new semaphore with its one permit already taken, so startBackupTask's
                        // acquire blocks until "playBackup" or "stopWork" releases it.
                        GlobalVars.forWaitInetSem = Semaphore(1);
                        GlobalVars.forWaitInetSem!!.acquire()

                        Thread {
                           startBackupTask()
                        }.start()
                    }
                }
                "playBackup" -> {
                    need_start = false
                    // Only when an earlier check marked the network unusable; a passing check
                    // releases the waiting backup.
                    if (GlobalVars.internetLost != GlobalVars.NETWORK_ACTIVE)
                    if(checkConnection())
                        GlobalVars.forWaitInetSem!!.release()
                }
                "stopWork" -> {               //остановка текущей работы
                    need_start = false
                    GlobalVars.PROCESS_WORK = false
                    // If a backup is waiting for the network, this release wakes it; it then sees
                    // the cleared flag and cancels. Marking the network active keeps a second stop
                    // from releasing again.
                    if (GlobalVars.internetLost != GlobalVars.NETWORK_ACTIVE) {
                        GlobalVars.internetLost = GlobalVars.NETWORK_ACTIVE
                        GlobalVars.forWaitInetSem!!.release()
                    }
                }
                "startFilesCheck" -> { if (!GlobalVars.PROCESS_WORK) { GlobalVars.PROCESS_WORK = true; Thread { parserNewFiles(true) }.start() } }
                "repeatUpdate" -> {
                    ServerConnect.update_notify?.closeOneNotify()
                    ServerConnect.updateApp()
                    need_start = false
                }
                "stopDownloadUpdate" ->{
                    ServerConnect.stopDownloadUpdate()
                    need_start = false
                }
            }
        }

        // Runs only for commands that may start the service and only when no task was running
        // before this command. Preference flags still true then mean the process died mid-task;
        // for example, backupStart true and restoreStart false shows the backup error notice.
        // Finally, dirs is loaded without indexing.
        if(need_start && !was_working) {
            println("start============")
            var sharedPref = getSharedPreferences("data",Context.MODE_PRIVATE)
            val restore_start = sharedPref.getBoolean("restoreStart", false)
            val backup_start = sharedPref.getBoolean("backupStart", false)
            val check_new_files_start = sharedPref.getBoolean("parserNewFilesStart", false)
            val download_update_start = sharedPref.getBoolean("downloadUpdateStart", false)

            if (check_new_files_start)                 //if work interrupted
                sharedPref.edit().putBoolean("parserNewFilesStart", false).apply()

            if (download_update_start)                 //if work interrupted
                sharedPref.edit().putBoolean("downloadUpdateStart", false).apply()

            if (restore_start || backup_start) {                 //if work interrupted
                val nm = NotifyManager(NotifyManager.OTHER_MODE, this)

                if (restore_start)
                    nm.oneNotify(NotifyManager.RESTORE_END_ERROR)
                else if (backup_start)
                    nm.oneNotify(NotifyManager.BACKUP_END_ERROR)

                sharedPref.edit().putBoolean("restoreStart", false).apply()
                sharedPref.edit().putBoolean("backupStart", false).apply()
            }

            readBackupDirs(false, this)
        }

        // START_STICKY lets the system restart the service with a null intent, which keeps
        // need_start true so the recovery and dir loading above run.
        return START_STICKY
    }

    /**
     * Handles Messenger commands on the HandlerThread. Each message first replaces
     * replyToActivityMsgr, so a message whose what is 1 does nothing beyond registering the
     * sender. The start branches mirror the intent actions in onStartCommand and refuse to start
     * while PROCESS_WORK is set.
     */
    class IncomingHandler(looper: Looper?, workerService_: WorkerService) : Handler(looper!!) {
        var workerService = workerService_

        override fun handleMessage(msg : Message) {
            workerService.replyToActivityMsgr = msg.replyTo


            when (msg.what) {
                1 -> {}
                ActivityMessenger.START_BACKUP_TS -> {
                    if (GlobalVars.PROCESS_WORK)
                        Toast.makeText(workerService,"Нельзя запускать несколько задач одновременно!",Toast.LENGTH_SHORT).show()
                    else {
                        GlobalVars.PROCESS_WORK = true
                        workerService.notifyManager = NotifyManager(NotifyManager.BACKUP_MODE, workerService)
                        workerService.notifyManager!!.closeOneNotify()

                        GlobalVars.forWaitInetSem = Semaphore(1);
                        GlobalVars.forWaitInetSem!!.acquire()

                        Thread {
                            workerService.startBackupTask()
                        }.start()
                    }
                }
                ActivityMessenger.CAPTCHA_CODE_TS -> {
                    // The captcha answer is passed to the account worker; a cancel sends an empty
                    // string instead.
                    GlobalVars.workerS!!.sendCaptchaRes(msg.obj as String)
                }
                ActivityMessenger.CAPTCHA_CANSEL_TS -> {
                    GlobalVars.workerS!!.sendCaptchaRes("")
                }
                ActivityMessenger.START_RESTORE_TS -> {
                    if (GlobalVars.PROCESS_WORK)
                        Toast.makeText(workerService,"Нельзя запускать несколько задач одновременно!",Toast.LENGTH_SHORT).show()
                    else {
                        GlobalVars.PROCESS_WORK = true
                        workerService.notifyManager = NotifyManager(NotifyManager.RESTORE_MODE, workerService)

                        GlobalVars.forWaitInetSem = Semaphore(1);
                        GlobalVars.forWaitInetSem!!.acquire()

                        // The Backup comes from msg.obj and must already carry its index and part
                        // URLs for startRestoreTask.
                        val backup = msg.obj as Backup
                        Thread {
                            workerService.startRestoreTask(backup)
                        }.start()
                    }
                }
                // Reloads dirs only while idle, with indexing on, so files of newly added folders
                // are counted as new.
                ActivityMessenger.UPDATE_BACKUP_DIRS_TS -> if (!GlobalVars.PROCESS_WORK) {
                    readBackupDirs(true, workerService)
                }
                ActivityMessenger.UPDATE_APP_TS -> {
                    ServerConnect.updateApp()
                }
                // While an app update download is flagged, its notifier's progress is reported
                // instead of the task's. A progressInt of -1 sends the current path as text, and
                // any other value sends the number.
                ActivityMessenger.GET_PROGRESS_INFO ->{
                    var notify = workerService.notifyManager
                    if(workerService.getSharedPreferences("data", Context.MODE_PRIVATE).
                        getBoolean("downloadUpdateStart", false))
                        notify = ServerConnect.update_notify

                    if(notify != null) {
                        if (notify.progressInt == -1)
                            workerService.sendToActivity(ActivityMessenger.SET_PROGRESS_INFO_LINE, notify.progressPath)
                        else {
                            workerService.sendToActivity(ActivityMessenger.SET_PROGRESS_LINE, notify.progressInt)
                        }
                    }
                }
            }
        }
    }

}
