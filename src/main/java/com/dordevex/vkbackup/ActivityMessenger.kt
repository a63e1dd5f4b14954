/*
 * Connects activities to WorkerService through Android Messengers. A single shared instance starts
 * and binds the service. Outgoing messages are queued in msg_stack until the binder arrives, then
 * sent in order. Replies come back through replyTo into IncomingHandler, which picks an action by
 * message code and applies it to whatever activity is currently stored in context. connectActivity
 * is the entry point, so that each new activity replaces the previous context on the one instance.
 */
package com.dordevex.vkbackup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import androidx.appcompat.app.AppCompatActivity

class ActivityMessenger(
    var context: Context
) {
    /**
     * Null until onServiceConnected runs, and while null every send goes into msg_stack.
     */
    var toServiceMessenger: Messenger? = null
    val messenger: Messenger
    var msg_stack: ArrayList<Message> = ArrayList()

    /**
     * Sets replyTo to this instance's messenger so the service can answer into IncomingHandler. If
     * there is no binder yet, or the send throws RemoteException, the message is appended to
     * msg_stack instead of being dropped.
     */
    fun send(what: Int, obj: Any? = null) {
        val message: Message = Message.obtain(null, what)
        if (obj != null) {
            message.obj = obj
        }
        message.replyTo = messenger
        if (toServiceMessenger == null) {
            msg_stack.add(message)
        } else {
            try {
                toServiceMessenger!!.send(message)
            } catch (e: RemoteException) {
                msg_stack.add(message)
                e.printStackTrace()
            }

        }
    }



    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds it, here
     * the thread running init, so handleMessage runs on that thread.
     */
    class IncomingHandler : Handler {
        var thisMsg: ActivityMessenger

        constructor(thisMsg_: ActivityMessenger) : super() {
            thisMsg = thisMsg_
        }

        override
        fun handleMessage(msg: Message) {
                    when (msg.what) {
                        FINISH_ACT -> {
                            // Closes the connected activity and clears the captcha intent that
                            // ProgressActivity keeps for reopening.
                            if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                (thisMsg.context as AppCompatActivity).finish()
                            ProgressActivity.currentCaptchaIntent = null
                        }
                        WRONG_CODE_CAPTCH -> {
                            // Requires the connected context to be a CaptchaActivity, because
                            // there is no type check before the cast. The same URL string in obj
                            // both updates the open screen and is stored as the captcha_url extra,
                            // so ProgressActivity can relaunch the captcha.
                            if (!(thisMsg.context as CaptchaActivity).isFinishing)
                                (thisMsg.context as CaptchaActivity).wrongCodeRes(msg.obj as String)
                            val intent: Intent = Intent(thisMsg.context, CaptchaActivity::class.java)
                            intent.putExtra("captcha_url", msg.obj as String)
                            ProgressActivity.currentCaptchaIntent = intent
                        }
                        SET_PROGRESS_INFO_LINE -> {
                            // This and the following cases act only when a ProgressActivity is
                            // connected, and otherwise drop the message. Each expects a specific
                            // obj type: String, Int or Intent.
                            if (thisMsg.context is ProgressActivity) {
                                if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                    (thisMsg.context as ProgressActivity).setInfoLine(msg.obj  as String)
                            }
                        }
                        SET_PROGRESS_LINE -> {
                            if (thisMsg.context is ProgressActivity) {
                                if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                    (thisMsg.context as ProgressActivity).setProgressLine(msg.obj  as Int)
                            }
                        }
                        FINISH_PROGRESS_ACT -> {
                            if (thisMsg.context is ProgressActivity) {
                                if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                    (thisMsg.context as AppCompatActivity).finish()
                            }
                        }
                        START_PROGRESS_ACT -> {
                            val intent: Intent = Intent(thisMsg.context, ProgressActivity::class.java)
                            thisMsg.context.startActivity(intent)
                        }
                        APP_UPDATE_DOWNLOAD_DONE ->{
                            if (thisMsg.context is ProgressActivity) {
                                if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                    (thisMsg.context as ProgressActivity).setUpdateDone(msg.obj  as Intent)
                            }
                        }
                        START_CAPTCHA_ON_PROGRESS ->{
                            if (thisMsg.context is ProgressActivity) {
                                if (!(thisMsg.context as AppCompatActivity).isFinishing)
                                    (thisMsg.context as ProgressActivity).startActivity(msg.obj  as Intent)
                            }
                        }
                        else -> {
                        }
                    }
        }
    }

    class TestServiceConnection : ServiceConnection {
        var thisMsg: ActivityMessenger

        constructor(thisMsg_: ActivityMessenger) {
            thisMsg = thisMsg_
        }

        override
        /**
         * Sets the messenger before calling send(10000), so that message goes out at once, ahead
         * of the queued ones.
         */
        fun onServiceConnected(name: ComponentName, service: IBinder) {
            thisMsg.toServiceMessenger = Messenger(service)
            try {
                // initial message to the service once connected
                thisMsg.send(10000)
                // Drains the queue first in, first out. Each message is removed only after its
                // send succeeds, so a RemoteException leaves the failed message at the head for a
                // later flush.
                while (thisMsg.msg_stack.any()) {
                    thisMsg.toServiceMessenger!!.send(thisMsg.msg_stack[0])
                    thisMsg.msg_stack.removeAt(0)
                }
            } catch (e : RemoteException) {
                e.printStackTrace()
            }
        }

        override
        /**
         * toServiceMessenger is left as it is, so later sends still target the old binder, and any
         * that throw RemoteException go back into msg_stack.
         */
        fun onServiceDisconnected(name: ComponentName) {}
    }

    companion object {

        /**
         * The shared instance. Its context is replaced on every connectActivity call.
         */
        var worker: ActivityMessenger? = null
        const val FINISH_ACT = 1
        const val WRONG_CODE_CAPTCH = 2
        const val SET_PROGRESS_INFO_LINE = 3
        const val SET_PROGRESS_LINE = 4
        const val FINISH_PROGRESS_ACT = 5
        const val START_PROGRESS_ACT = 6
        const val APP_UPDATE_DOWNLOAD_DONE = 7
        const val START_CAPTCHA_ON_PROGRESS = 8
        /**
         * Codes 1–8 are the ones IncomingHandler handles. The constants below reuse the numbers
         * 2–8, so a code's meaning depends on which side receives it.
         */
        const val GET_PROGRESS_INFO = 8
        const val START_BACKUP_TS = 2
        const val CAPTCHA_CODE_TS = 3
        const val CAPTCHA_CANSEL_TS = 4
        const val START_RESTORE_TS = 5
        const val UPDATE_BACKUP_DIRS_TS = 6
        const val UPDATE_APP_TS = 7

        /**
         * The first call builds the instance, which starts and binds the service. Later calls only
         * swap context. For example, after opening A and then B, a FINISH_ACT reply finishes B.
         */
        fun connectActivity(context: Context): ActivityMessenger {
            if (worker == null)
                worker = ActivityMessenger(context)

            worker!!.context = context
            return worker!!;
        }
    }

    init {
        val serviceIntent = Intent(context, WorkerService::class.java)
        // Started as well as bound, so the service can keep running apart from the binding.
        context.startService(serviceIntent)
        messenger = Messenger(ActivityMessenger.IncomingHandler(this))
        // Binding is asynchronous. The binding goes through applicationContext, so it is not tied
        // to the activity passed in. The messenger is assigned on the line before, so it already
        // exists when queued messages carry it as replyTo.
        context.applicationContext.bindService(Intent(context, WorkerService::class.java),TestServiceConnection(this), Context.BIND_AUTO_CREATE)
    }
}
