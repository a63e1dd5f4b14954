/*
 * Builds and posts every notification a WorkerService shows during backup, restore, new-file
 * scanning and update downloads, and mirrors progress to the activity side through
 * WorkerService.sendToActivity. Creating a NotifyManager in a working mode immediately puts the
 * service into the foreground. Later calls then either replace the ongoing notification under
 * notifyId (progress, path, captcha, network waits) or post a one-off result under notifyIdOther.
 * oneNotify ends the foreground state, except in OTHER_MODE, which never entered it. progressInt
 * and progressPath hold the last values pushed to the activity, with -1 meaning no percentage is
 * shown.
 */
package com.dordevex.vkbackup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.PRIORITY_HIGH
import androidx.core.app.NotificationCompat.PRIORITY_LOW
import androidx.core.app.NotificationManagerCompat

/**
 * @param mode тип уведомления
 * */
class NotifyManager(val mode: Int, workerService_: WorkerService) {
    /**
     * Last percentage sent through downUpLoadNotify; reset to -1 whenever a text line replaces the
     * progress bar.
     */
    var progressInt: Int = -1
    /**
     * Last text line shown in the ongoing notification, either a file path or a network-wait
     * message.
     */
    var progressPath: String = ""
    /**
     * Holds the same service instance as workerService; used wherever only a Context is required.
     */
    val context: WorkerService
    val workerService: WorkerService
    val notificationManager: NotificationManagerCompat

    /**
     * The constructor has a side effect. BACKUP, RESTORE, PARSE_NEW and DOWNLOAD_UPDATE modes call
     * startForeground at once, so the service must be able to go foreground when this object is
     * created. Any other mode, such as OTHER_MODE, only prepares the manager.
     */
    init {
        context = workerService_
        workerService = workerService_
        notificationManager = NotificationManagerCompat.from(context)
        if(mode == BACKUP_MODE || mode == RESTORE_MODE
            || mode == PARSE_NEW_MODE || mode == DOWNLOAD_UPDATE_MODE){
            sendStartNotification()
        }
    }

    /**
     * On API 26+ a notification posted to a channel id that was never registered is not shown.
     * That is why this runs before the first startForeground call.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChannel(){
        val manager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, "VkBackup",
            NotificationManager.IMPORTANCE_HIGH)
        channel.description = "VkBackup progress"
        // On API 26+ the vibration and importance set on the channel apply, not the per-builder
        // setVibrate or setPriority calls below.
        channel.setVibrationPattern(longArrayOf(250, 250, 250, 250))
        channel.enableVibration(true)
        // Registering a channel whose id already exists does not create a duplicate, so calling
        // this on every start notification is harmless.
        manager.createNotificationChannel(channel)
    }

    /**
     * Shared base for all notifications: the app icon, the app name as the default title and the
     * single channel. Callers override the title where a mode needs one.
     */
    fun getNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_logo_notify)
            .setContentTitle(context.resources.getString(R.string.app_name))
    }

    fun getStopPendingIntent(): PendingIntent {
        return pendingIntentGet("stopWork")
    }

    /**
     * Every service PendingIntent here uses request code 0. They stay distinct because Intent
     * equality compares the action, so "stopWork", "startBackup" and "repeatUpdate" each get their
     * own PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one for the same action.
     */
    private fun pendingIntentGet(action: String): PendingIntent {
        val intent = Intent(context, WorkerService::class.java)
        intent.action = action
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Content of the foreground notification passed to startForeground. Modes other than backup,
     * restore and update download fall into the silent else branch, which in practice is
     * PARSE_NEW_MODE. That mode is the only other one for which the constructor calls this.
     */
    private fun buildNotification(): Notification{
        val builder = getNotificationBuilder()
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        val textOnS: CharSequence
        builder.setShowWhen(true).setOngoing(true).setPriority(PRIORITY_LOW)
        when (mode) {
            BACKUP_MODE -> {
                builder.setVibrate(longArrayOf(250, 250, 250, 250))
                textOnS = "Процесс резервирования запущен!"
            }
            RESTORE_MODE -> {
                builder.setVibrate(longArrayOf(250, 250, 250, 250))
                textOnS = "Процесс восстановления запущен!"
            }
            DOWNLOAD_UPDATE_MODE -> {
                builder.setVibrate(longArrayOf(250, 250, 250, 250))
                textOnS = "Загрузка обновления запущена!"
            }
            else -> {
                builder.setNotificationSilent()
                textOnS = "Процесс поиска новых файлов для резервирования запущен!"
            }
        }
        builder.setContentText(textOnS)
        bigTextStyle.bigText(textOnS)
        // BigTextStyle.build() builds the builder the style was attached to, so all the builder
        // settings above are included.
        return bigTextStyle.build()
    }

    /**
     * Posts the tap-to-install notice as a separate auto-cancel notification, tells the activity
     * the download finished, then removes the foreground progress notification. The install notice
     * survives because stopForeground(true) only removes the notifyId notification.
     */
    fun toInstallUpdate(updateIntent: Intent) {
        val builder = getNotificationBuilder()
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        val bigText = "Обновление загружено! Нажмите для установки"
        bigTextStyle.bigText(bigText)
        builder.setContentText(bigText).setShowWhen(true).setAutoCancel(true)
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
            updateIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setPriority(PRIORITY_HIGH)
        notificationManager.notify(notifyIdOther, bigTextStyle.build())
        workerService.sendToActivity(ActivityMessenger.APP_UPDATE_DOWNLOAD_DONE, updateIntent)
        context.stopForeground(true)
    }

    /**
     * A priority of 1 selects the mandatory-update text; every other value gets the ordinary text.
     * Both open UpdateActivity and replace any earlier notifyIdOther message.
     */
    fun toUpdate(priority: Int) {
        val builder = getNotificationBuilder()
        val toUpdateIntent = Intent(context, UpdateActivity::class.java)
        if(priority == 1)
            builder.setContentText("Доступно обязательное обновление!")
        else
            builder.setContentText("Доступно обновление приложения!")
        builder.setShowWhen(true).setAutoCancel(true)
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
            toUpdateIntent, 0)).setPriority(PRIORITY_HIGH)
        notificationManager.notify(notifyIdOther, builder.build())
    }

    /**
     * Same posting pattern as toUpdate: an auto-cancel notice under notifyIdOther that opens
     * InfoActivity with the "donat" action.
     */
    fun donatInfo() {
        val builder = getNotificationBuilder()
        val intent = Intent(context, InfoActivity::class.java)
        intent.action = "donat"
        builder.setContentText("Поддержите развитие приложения!").setShowWhen(true).setAutoCancel(true)
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
            intent, 0)).setPriority(PRIORITY_HIGH)
        notificationManager.notify(notifyIdOther, builder.build())
    }

    fun shareApp(){
        // The target Intent comes from InfoActivity.shareApp(); this method only wraps it in a
        // PendingIntent.
        val intent = InfoActivity.shareApp()
        val notificationBuilder = getNotificationBuilder()
        notificationBuilder.setContentText("Поделитесь приложением!").setShowWhen(true).setAutoCancel(true)
        notificationBuilder.setVibrate(longArrayOf(250, 250, 250, 250))
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
            intent, 0)).setPriority(PRIORITY_HIGH)
        notificationManager.notify(notifyIdOther, notificationBuilder.build())
    }

    /**
     * Generic message with a caller-supplied title. Like other notifyIdOther posts, it replaces
     * whatever one-off notification is currently shown.
     */
    fun sendMessage(title: String, content: String) {
        val builder = getNotificationBuilder()
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        builder.setContentText(content).setContentTitle(title).setShowWhen(true).setAutoCancel(true)
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setPriority(PRIORITY_HIGH)
        bigTextStyle.bigText(content)
        notificationManager.notify(notifyIdOther, bigTextStyle.build())
    }

    /**
     * Shown while work waits for connectivity. internetLost true asks for any network; false asks
     * for WiFi or for turning off the WiFi-only setting. It reuses notifyId, so it replaces the
     * progress notification and keeps the cancel action. progressInt is set to -1 so the activity
     * shows the text instead of a bar.
     */
    fun useNotWiFiOrInternetLost(internetLost: Boolean) {
        val builder = getNotificationBuilder()
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        builder.setShowWhen(true).setOngoing(true)
            .addAction(0, "Отмена", getStopPendingIntent())
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setPriority(PRIORITY_HIGH)
        // Only backup and restore override the title; other modes keep the app name from
        // getNotificationBuilder.
        when (mode) {
            BACKUP_MODE -> builder.setContentTitle("Резервирование файлов")
            RESTORE_MODE -> builder.setContentTitle("Восстановление файлов")
        }
        val textOnS: String = if (internetLost) {
            "Подключитесь к сети и процесс будет продолжен"
        } else {
            "Для экономии трафика подключитесь к сети WiFi и процесс будет продолжен," +
                    " либо отключите параметр \"Использовать только WiFi для загрузки\" в настройках приложения"
        }
        progressPath = textOnS
        progressInt = -1
        workerService.sendToActivity(ActivityMessenger.SET_PROGRESS_INFO_LINE, textOnS)
        // Toast needs a thread with a Looper. Posting to the main looper lets this method be
        // called from a background worker thread.
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.post { Toast.makeText(context, textOnS, Toast.LENGTH_SHORT).show() }
        builder.setContentText(textOnS)
        bigTextStyle.bigText(textOnS)
        notificationManager.notify(notifyId, bigTextStyle.build())
    }

    /**
     * Replaces the ongoing progress notification with a tap-to-solve prompt that opens
     * CaptchaActivity. The same Intent is sent to the activity and stored in
     * ProgressActivity.currentCaptchaIntent, so both paths carry the same captcha_url.
     */
    fun captchaNotify(captcha_url: String) {
        val builder = getNotificationBuilder()
        builder.setContentTitle("CAPTCHA").setContentText("Нажмите для решения").setShowWhen(true).setOngoing(true)
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setPriority(PRIORITY_HIGH)
        val intent1 = Intent(context, CaptchaActivity::class.java)
        intent1.putExtra("captcha_url", captcha_url)
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for CaptchaActivity. Without it,
        // an older captcha_url extra could be delivered instead of the new one.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
            intent1, FLAG_CANCEL_CURRENT))
        workerService.sendToActivity(ActivityMessenger.START_CAPTCHA_ON_PROGRESS, intent1)
        notificationManager.notify(notifyId, builder.build())
        ProgressActivity.currentCaptchaIntent = intent1
    }

    /**
     * Removes only the one-off result notification; the foreground notification under notifyId is
     * untouched.
     */
    fun closeOneNotify() {
        notificationManager.cancel(notifyIdOther)
    }

    /**
     * Turns a result code into a final notification under notifyIdOther, an optional toast and,
     * for most codes, FINISH_PROGRESS_ACT to the activity. Codes are a separate set from modes,
     * and their values overlap (4 is both PROCESS_RESTORE_END_ERROR and PARSE_NEW_MODE), so each
     * is meaningful only in its own parameter.
     */
    fun oneNotify(code: Int) {
        val builder = getNotificationBuilder()
        val bigTextStyle = NotificationCompat.BigTextStyle(builder)
        // whether a toast is shown on the main thread
        var showToast = false
        // toast text; falls back to the notification text when empty
        var toastText = ""
        // Default text. BACKUP_FILES_NOT_FOUND relies on it because that branch never assigns
        // textOnS.
        var textOnS = "Файлы для резервирования не обнаружены"
        builder.setVibrate(longArrayOf(250, 250, 250, 250))
        builder.setShowWhen(true).setPriority(PRIORITY_HIGH)
        when (mode) {
            BACKUP_MODE -> builder.setContentTitle("Резервирование файлов")
            RESTORE_MODE -> builder.setContentTitle("Восстановление файлов")
            DOWNLOAD_UPDATE_MODE -> builder.setContentTitle("Загрузка обновления")
            else -> builder.setContentTitle("VkBackup")
        }
        when (code) {
            // Both part errors share one message, but only an upload failure gets the retry-backup
            // action.
            UPLOAD_PART_ERROR, DOWNLOAD_PART_ERROR -> {
                if (code == UPLOAD_PART_ERROR)
                    builder.addAction(0, "Повторить попытку резервирования",
                        pendingIntentGet("startBackup"))
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Загрузка файла не удалась! Ошибка сети"
                showToast = true
            }
            BACKUP_END_ERROR -> {
                ServerConnect.sendStatistic(StatisticCodes.TASK_NOT_END, "backup")
                builder.addAction(0, "Повторить попытку резервирования",
                    pendingIntentGet("startBackup"))
                textOnS = "Процесс резервирования не завершен корректно!"
                showToast = true
            }
            RESTORE_END_ERROR -> {
                ServerConnect.sendStatistic(StatisticCodes.TASK_NOT_END, "restore")
                textOnS = "Процесс восстановления не завершен корректно!"
                showToast = true
            }
            PROCESS_RESTORE_END_ERROR -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Восстановление завершено с ошибкой!"
                showToast = true
            }
            PROCESS_BACKUP_END_ERROR -> {
                builder.addAction(0, "Повторить попытку резервирования",
                    pendingIntentGet("startBackup"))
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Резервирование завершено с ошибкой!"
                showToast = true
            }
            PROCESS_BACKUP_CANCEL -> {
                ServerConnect.sendStatistic(StatisticCodes.BACKUP_CANCEL)
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Резервирование отменено"
            }
            PROCESS_RESTORE_CANCEL -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Восстановление отменено"
            }
            PROCESS_RESTORE_END_DONE -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Восстановление успешно завершено!"
                showToast = true
            }
            PROCESS_BACKUP_END_DONE -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Резервирование успешно завершено!"
                showToast = true
            }
            RESTORE_WRONG_PASS -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Установленный пароль не подходит к части бэкапа"
                showToast = true
            }
            VOLUME_BACKUP_ACHIEVE -> {
                val intent: Intent = Intent(context, WorkerService::class.java)
                intent.action = "startBackup"
                builder.setContentIntent(PendingIntent.getService(context, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT))
                builder.setAutoCancel(true)
                textOnS = "Новые файлы для резервирования обнаружены! Нажмите для начала резервирования"
            }
            // Toasts only when the search ran in BACKUP_MODE; in other modes the notification
            // alone reports that nothing was found.
            BACKUP_FILES_NOT_FOUND -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                if (mode == BACKUP_MODE) {
                    showToast = true
                }
            }
            ACCOUNT_ERROR -> {
                // Blocks the calling thread for one second before reporting the statistic and
                // building the notice, so this path must not run on the main thread.
                Thread.sleep(1000)
                ServerConnect.sendStatistic(StatisticCodes.ACCOUNT_ERROR)
                val intent1 = Intent(context, SettingsActivity::class.java)
                builder.setContentIntent(PendingIntent.getActivity(context, 0,
                    intent1, FLAG_CANCEL_CURRENT))
                builder.setAutoCancel(true)
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                // Example: here the toast reads only the short sentence, while the notification
                // adds the tap-to-switch-account hint. Codes that leave toastText empty show
                // textOnS in both places.
                toastText = "Ваш аккаунт неактивен!"
                textOnS = "Ваш аккаунт неактивен! Нажмите, чтобы войти в другой аккаунт"
                showToast = true
            }
            DOWNLOAD_UPDATE_ERROR -> {
                builder.addAction(0, "Повторить попытку",
                    pendingIntentGet("repeatUpdate"))
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                toastText = "При загрузке обновления произошла ошибка"
                textOnS = "Произошла ошибка"
                showToast = true
            }
            DOWNLOAD_UPDATE_CANCEL -> {
                workerService.sendToActivity(ActivityMessenger.FINISH_PROGRESS_ACT)
                textOnS = "Загрузка отменена"
            }
            else -> textOnS = ""
        }
        if (showToast) {
            val mHandler = Handler(Looper.getMainLooper())
            if (toastText == "") toastText = textOnS
            mHandler.post { Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show() }
        }
        builder.setContentText(textOnS)
        bigTextStyle.bigText(textOnS)
        notificationManager.notify(notifyIdOther, bigTextStyle.build())
        // OTHER_MODE never called startForeground, so only the working modes leave the foreground
        // state here. The true argument removes the ongoing notifyId notification, leaving only
        // this result.
        if(mode != OTHER_MODE) {
            context.stopForeground(true)
        }
    }

    /**
     * Shows the file currently being processed, silently and at low priority, with a cancel action
     * and a tap that opens ProgressActivity. progressInt becomes -1 so the activity switches from
     * a bar to this path text.
     */
    fun backupRestoreNotify(path: String) {
        val notificationBuilder: NotificationCompat.Builder = getNotificationBuilder()
        val intent = Intent(context, ProgressActivity::class.java)
        val notifyPendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, intent, 0)
        notificationBuilder.setContentText(path).setOngoing(true)
            .addAction(0, "Отмена", getStopPendingIntent()).setNotificationSilent()
            .setContentIntent(notifyPendingIntent).setPriority(PRIORITY_LOW)
        when (mode) {
            BACKUP_MODE -> notificationBuilder.setContentTitle("Резервирование файлов")
            RESTORE_MODE -> notificationBuilder.setContentTitle("Восстановление файлов")
        }
        progressInt = -1
        progressPath = path
        workerService.sendToActivity(ActivityMessenger.SET_PROGRESS_INFO_LINE, path)
        notificationManager.notify(notifyId, notificationBuilder.build())
    }

    /**
     * Example: progress 40 shows a determinate bar at 40 of 100, stores 40 in progressInt and
     * sends SET_PROGRESS_LINE 40. Values are passed through unchecked, so callers keep them within
     * 0 to 100.
     */
    fun downUpLoadNotify(progress: Int) {
        val notificationBuilder: NotificationCompat.Builder = getNotificationBuilder()
        if(mode == DOWNLOAD_UPDATE_MODE)
            notificationBuilder.setContentText("Загрузка обновления")
        else notificationBuilder.setContentText("Загрузка части бэкапа")
        val intent = Intent(context, ProgressActivity::class.java)
        val notifyPendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, intent, 0)
        notificationBuilder.setShowWhen(true).setOngoing(true)
            .setProgress(100, progress, false).setNotificationSilent()
            .setContentIntent(notifyPendingIntent).setPriority(PRIORITY_LOW)
        // Cancel during an update download sends "stopDownloadUpdate"; every other mode uses the
        // general "stopWork" stop action.
        if(mode == DOWNLOAD_UPDATE_MODE)
            notificationBuilder.addAction(0, "Отмена", pendingIntentGet("stopDownloadUpdate"))
        else notificationBuilder.addAction(0, "Отмена", getStopPendingIntent())
        when (mode) {
            BACKUP_MODE -> notificationBuilder.setContentTitle("Резервирование файлов")
            RESTORE_MODE -> notificationBuilder.setContentTitle("Восстановление файлов")
        }
        progressInt = progress
        workerService.sendToActivity(ActivityMessenger.SET_PROGRESS_LINE, progress)
        notificationManager.notify(notifyId, notificationBuilder.build())
    }

    /**
     * The order matters: the channel must exist before startForeground posts to it. The foreground
     * notification always uses notifyId, so later progress updates under that id replace it in
     * place.
     */
    private fun sendStartNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        val notification = buildNotification()
        context.startForeground(notifyId, notification)
    }

    companion object {
        /**
         * Mode values passed to the constructor: 1 backup, 2 restore, 3 OTHER_MODE without
         * foreground, plus PARSE_NEW_MODE 4 and DOWNLOAD_UPDATE_MODE 5 below.
         */
        const val BACKUP_MODE = 1
        const val RESTORE_MODE = 2
        const val OTHER_MODE = 3
        /**
         * Result codes for oneNotify; several share numeric values with the mode constants.
         */
        const val PROCESS_RESTORE_CANCEL = 7
        const val PROCESS_BACKUP_CANCEL = 6
        const val PROCESS_RESTORE_END_DONE = 8
        const val PROCESS_RESTORE_END_ERROR = 4
        const val PROCESS_BACKUP_END_DONE = 9
        const val PROCESS_BACKUP_END_ERROR = 5
        const val PARSE_NEW_MODE = 4
        const val UPLOAD_PART_ERROR = 1
        const val DOWNLOAD_PART_ERROR = 11
        const val RESTORE_END_ERROR = 3
        const val BACKUP_END_ERROR = 2
        const val BACKUP_FILES_NOT_FOUND = 14
        const val VOLUME_BACKUP_ACHIEVE = 12
        const val DOWNLOAD_UPDATE_CANCEL = 17
        const val DOWNLOAD_UPDATE_ERROR = 16
        const val DOWNLOAD_UPDATE_MODE = 5
        const val RESTORE_WRONG_PASS = 10
        const val ACCOUNT_ERROR = 15
        /**
         * notifyId is the ongoing foreground and progress slot; notifyIdOther is the single slot
         * for one-off results. Each new post replaces the previous one with the same id.
         */
        const val notifyId = 395
        const val notifyIdOther = 569
        const val channelId = "backup channel"
    }

}
