/*
 * Connects a native library with Android-side update, messaging and install code. The companion
 * object loads "native-lib" the first time it is used, and declares external functions next to
 * Kotlin helpers that post notifications through NotifyManager, keep update state in the "data"
 * shared preferences, and install a downloaded APK. Nearly every member reads workerService, so it
 * must be assigned first. An update starts with startUpdate, which creates the shared
 * update_notify and sets PROCESS_WORK and downloadUpdateStart. Progress then goes through
 * setUpdateProgress, and startInstall, updateError or notifyCancelUpdate clears both flags again.
 */
package com.dordevex.vkbackup

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Arrays

class ServerConnect {

    companion object {
        /**
         * Runs when the companion is first initialized, so the library is loaded before any
         * external function can be called.
         */
        init {
            System.loadLibrary("native-lib")
        }
        /**
         * Assigned only by startUpdate; setUpdateProgress, updateError, notifyCancelUpdate and the
         * pre-M branch of startInstall dereference it with !!, so calling them earlier throws a
         * NullPointerException.
         */
        var update_notify:NotifyManager? = null

        /**
         * Each access opens the raw resource again through an android.resource URI and does a
         * single read into a 2056-byte buffer. The array is then trimmed to the count read, so a
         * fully read 300-byte resource yields a 300-byte array.
         */
        val keyFD : ByteArray get() {
            val uri = Uri.parse("android.resource://"+ workerService.packageName +"/"+R.raw.simplekey)
            val di = DataInputStream(workerService.contentResolver.openInputStream(uri))
            var byte = ByteArray(2056)
            val read = di.read(byte)
            byte=Arrays.copyOf(byte,read)
            di.close()
            return byte
        }

        external fun updateAppThread()
        external fun connectServer(filesDir:String)
        external fun sendStatistic(codeAct:Int,msg:String? = null)
        external fun stopDownloadUpdate()

        fun sendDonatMsg(){NotifyManager(NotifyManager.OTHER_MODE,workerService).donatInfo()}

        fun shareApp(){NotifyManager(NotifyManager.OTHER_MODE,workerService).shareApp()}

        fun sendMessage(title:String,content:String){
            NotifyManager(NotifyManager.OTHER_MODE,workerService).sendMessage(title,content)
        }

        /**
         * Delegates to getBuildCode for workerService's own package.
         */
        @get:TargetApi(Build.VERSION_CODES.P)
        val buildCode: Long get() = getBuildCode(workerService)

        //Deprecated in android 9.0 (api 28)
        fun getBuildCode(context: Context):Long{
            // From API 28 longVersionCode also carries versionCodeMajor in its upper 32 bits;
            // older releases only have the int versionCode, widened here.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){ return pInfo.longVersionCode }
            return pInfo.versionCode.toLong()
        }

        /**
         * Also stores buildCode as oldVerCode, the installed build at the moment the update was
         * offered. apply writes asynchronously before the notification is built.
         */
        fun setUpdate(newVer:String,priority:Int,changeLog:String){
            workerService.getSharedPreferences("data",Context.MODE_PRIVATE)
                    .edit().putInt("updatePriority",priority)
                    .putString("updateNewVer",newVer)
                    .putLong("oldVerCode", buildCode)
                    .putString("updateChangeLog",changeLog)
                    .apply()
            NotifyManager(NotifyManager.OTHER_MODE,workerService).toUpdate(priority)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        fun installPackage(context: Context, input: InputStream) {
            // Copies the stream into a full-install session in 64 KiB chunks. fsync runs before
            // the session stream is closed so the written bytes are flushed, and commit reports
            // the outcome through the IntentSender from createIntentSender. The caller's input
            // stream is closed here.
            val packageInstaller = context.packageManager.packageInstaller
            val sessionId = packageInstaller.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            val session = packageInstaller.openSession(sessionId)
            val packageInSession = session.openWrite("COSU", 0, -1)
            val buffer = ByteArray(65536)
            var cnt = input.read(buffer)
            while (cnt != -1) {
                packageInSession.write(buffer,0,cnt)
                cnt = input.read(buffer)
            }
                session.fsync(packageInSession)
                input.close()
                packageInSession.close()
                session.commit(createIntentSender(context))
                session.close()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun createIntentSender(context: Context):IntentSender {
            val intent = Intent(context, MyReceiver::class.java)
            intent.action="install update"
            val pendingIntent =
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            intent,
                            0)
            return pendingIntent.intentSender
        }

        fun startInstall(){
            // Both branches read filesDir/update.apk, and both then clear PROCESS_WORK and
            // downloadUpdateStart.
            sendStatistic(StatisticCodes.UPDATE_DOWNLOAD_DONE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // From Android M the APK is streamed straight into a PackageInstaller session.
                val updatePath = "${workerService.filesDir.absolutePath}/update.apk"
                val updateFile = File(updatePath)
                val updateStream = FileInputStream(updateFile)
                installPackage(workerService,updateStream)
            }
            else{
                val updatePath = "${workerService.filesDir.absolutePath}/update.apk"
                val updateFile = File(updatePath)
                // Below M the APK is first copied, overwriting any earlier copy, to the external
                // cache so a file URI can point at it for the install intent.
                val updateCopy = File(workerService.externalCacheDir!!.absolutePath+"/update.apk")
                updateFile.copyTo(updateCopy,true)
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(updateCopy))
                intent.setData(Uri.fromFile(updateCopy))
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                update_notify!!.toInstallUpdate(intent)
            }
            GlobalVars.PROCESS_WORK=false
            workerService.getSharedPreferences("data",
                    Context.MODE_PRIVATE).edit()
                    .putBoolean("downloadUpdateStart",false)
                    .apply()
        }

        /**
         * Ends the download with an error notification and closes the progress screen in the
         * activity.
         */
        fun updateError(){
            sendStatistic(StatisticCodes.UPDATE_ERROR)
            GlobalVars.PROCESS_WORK=false
            update_notify!!.oneNotify(NotifyManager.DOWNLOAD_UPDATE_ERROR)
            workerService.getSharedPreferences("data",
                    Context.MODE_PRIVATE).edit()
                    .putBoolean("downloadUpdateStart",false)
                    .apply()
            workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
        }

        /**
         * Must come before setUpdateProgress and the completion callbacks, because it creates
         * update_notify.
         */
        fun startUpdate(){
            sendStatistic(StatisticCodes.TO_UPDATE)
            GlobalVars.PROCESS_WORK=true
            update_notify = NotifyManager(NotifyManager.DOWNLOAD_UPDATE_MODE, workerService)
            workerService.sendToActivity(ActivityMessenger.START_PROGRESS_ACT)
            workerService.getSharedPreferences("data",
                    Context.MODE_PRIVATE).edit().putBoolean("downloadUpdateStart",true).apply()
        }

        fun setUpdateProgress(progress:Int){ update_notify!!.downUpLoadNotify(progress) }

        /**
         * Same cleanup as updateError, but shows the cancel notification instead.
         */
        fun notifyCancelUpdate(){
            sendStatistic(StatisticCodes.UPDATE_CANCEL)
            workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
            GlobalVars.PROCESS_WORK=false
            update_notify!!.oneNotify(NotifyManager.DOWNLOAD_UPDATE_CANCEL)
            workerService.getSharedPreferences("data",
                    Context.MODE_PRIVATE).edit().putBoolean("downloadUpdateStart",false).apply()
        }

        fun updateApp(){
            // updateAppThread runs on a new thread so the caller is not blocked.
            Thread{ updateAppThread() }.start()
        }

        /**
         * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var workerService: WorkerService

    }


}
