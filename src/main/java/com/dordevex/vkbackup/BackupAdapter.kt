/*
 * Shows the saved backups in a RecyclerView and runs the restore, rename and delete actions for
 * each row. The adapter inflates backup_item rows and passes each Backup to a holder. The holder's
 * bind wires the click handlers and fills in either the name and timestamp or an error text. A
 * restore click first checks whether the saved directories can be reached under the current
 * storage model. Unreachable ones are handed to ResolveActivity through GlobalVars; otherwise the
 * messenger is told to start the restore and MainActivity opens. Rename and delete do their work
 * on a background thread and post the outcome back to the main looper.
 */
package com.dordevex.vkbackup

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class BackupAdapter(var backups: List<Backup>, var activity: RestoreActivity) :
        RecyclerView.Adapter<BackupAdapter.BackupViewsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupViewsHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.backup_item, parent, false)
        return BackupViewsHolder(itemView, activity)
    }

    /**
     * Indexes straight into backups, so replacing or shrinking that list needs a matching adapter
     * notification.
     */
    override fun onBindViewHolder(holder: BackupViewsHolder, position: Int) {
        holder.bind(backups[position])
    }

    override fun getItemCount(): Int {
        return backups.size
    }

    class BackupViewsHolder(itemView: View, var activity: RestoreActivity) : RecyclerView.ViewHolder(itemView) {

        /**
         * Expects backup.index to be non-null. Both callers in bind only reach this when
         * error_code is 0.
         */
        fun startRestore(backup: Backup)
        {
            val index = backup.index!!
            // scoped records whether the backup was made on Android 10 or later, and res_scoped
            // applies the same test to the running device. For example, a backup made on API 28
            // and restored on API 30 gives false against true, so every tree entry is queued for
            // resolving.
            GlobalVars.scoped = index.android_ver >= Build.VERSION_CODES.Q
            val res_scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

            // position of the entity in the backup tree
            var cnt = 0
            val list_to_solve = ArrayList<ResolveItem>()

            // a backup made under the other storage model needs every directory resolved again
            if (res_scoped != GlobalVars.scoped)
            {
                for (entity in index.tree)
                    list_to_solve.add(ResolveItem(cnt++, entity.name))
            }
            else
            {
                for (entity in index.tree)
                {
                    // Under scoped storage an entity name is parsed as a tree URI; otherwise it is
                    // treated as a plain file path. The fromTreeUri result is asserted non-null.
                    val df: DocumentFile = if (res_scoped)
                    {
                        val tree_uri = Uri.parse(entity.name)
                        DocumentFile.fromTreeUri(activity, tree_uri)!!
                    }
                    else
                        (DocumentFile.fromFile(File(entity.name)))

                    // A directory missing either read or write access must be resolved. cnt still
                    // advances for every entity, so the third entry failing gives ResolveItem(2,
                    // name).
                    if (!df.canRead() || !df.canWrite())
                        list_to_solve.add(ResolveItem(cnt, entity.name))
                    cnt++
                }
            }

            if (list_to_solve.size != 0)
            {
                val intent_resolve = Intent(activity, ResolveActivity::class.java)
                activity.startActivity(intent_resolve)
                GlobalVars.list_to_solve = list_to_solve
                GlobalVars.backup_to_solve = backup
            }
            else
            {
                // Runs only when every directory is usable. messenger is asserted non-null before
                // the restore is sent.
                activity.messenger!!.send(ActivityMessenger.START_RESTORE_TS, backup)
                val intent = Intent(activity, MainActivity::class.java)
                activity.startActivity(intent)
            }
        }

        /**
         * Sets fresh listeners on every call, so a recycled holder drops the handlers of the
         * backup it showed before.
         */
        fun bind(backup: Backup)
        {
            itemView.setOnClickListener {
                if (backup.error_code == 0)
                    startRestore(backup)
            }

            itemView.findViewById<LinearLayout>(R.id.lview).setOnClickListener {
                if (backup.error_code == 0)
                    startRestore(backup)
            }

            itemView.findViewById<ImageView>(R.id.renameBackup).setOnClickListener(View.OnClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setTitle("Введите название:")

                val input = EditText(activity)
                builder.setView(input)

                // An empty name does nothing beyond closing the dialog.
                builder.setPositiveButton("Ok") { _: DialogInterface?, _: Int ->
                    if (input.text.toString() != "") {
                        activity.setProgress()
                        // The tree is rebuilt and the new name is set before the index is
                        // uploaded, all off the main thread.
                        Thread {
                            val index_source = backup.index!!
                            WorkerService.rebuildIndex(index_source.tree)
                            index_source.name = input.text.toString()
                            var res = GlobalVars.workerA!!.uploadConfigFile(index_source)

                            // A false upload result leads to deleting the document given by
                            // owner_id and index_doc_id. If that call throws, res becomes true.
                            if (!res)
                            {
                                try {
                                    GlobalVars.workerA!!.vk_api_method("docs.delete", "owner_id=" + backup.owner_id
                                            + "&doc_id=" + backup.index_doc_id)
                                }
                                catch (e: Throwable) {
                                    res = true
                                }
                            }

                            // Back on the main thread, true switches the activity to list state 2.
                            // False reports the new name and reloads the list.
                            Handler(Looper.getMainLooper()).post {
                                if (res) {
                                    activity.setList(2)
                                }
                                else {
                                    ServerConnect.sendStatistic(StatisticCodes.RENAME_BACKUP, input.text.toString())
                                    activity.updateList()
                                }
                            }
                        }.start()
                    }
                }

                builder.show()
            })

            itemView.findViewById<ImageView>(R.id.deleteBackup).setOnClickListener(View.OnClickListener {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Удаление бэкапа")
                builder.setMessage("Вы действительно хотите удалить бэкап?")
                builder.setCancelable(true)

                builder.setPositiveButton("Да") { _: DialogInterface?, _: Int ->
                    Toast.makeText(activity, "Удаление началось...", Toast.LENGTH_SHORT).show()
                    activity.setProgress()
                    // removeBackup runs on a worker thread. Success posts a toast, a list reload
                    // and a statistic carrying the index name when one exists. Any Throwable is
                    // printed and switches the list to state 2.
                    Thread {
                        val handler = Handler(Looper.getMainLooper())

                        try {
                            GlobalVars.workerA!!.removeBackup(backup)

                            handler.post {
                                Toast.makeText(activity, "Удаление завершено!", Toast.LENGTH_SHORT).show()
                                activity.updateList()

                                if (backup.index != null)
                                    ServerConnect.sendStatistic(StatisticCodes.DELETE_BACKUP, backup.index!!.name)
                                else
                                    ServerConnect.sendStatistic(StatisticCodes.DELETE_BACKUP)
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            handler.post { activity.setList(2) }
                        }
                    }.start()
                }

                // The negative button only dismisses the dialog.
                builder.setNegativeButton("Нет") { _: DialogInterface?, _: Int ->

                }

                val alertDialog = builder.create()
                alertDialog.show()
            })

            if (backup.error_code == 0)
            {
                itemView.findViewById<TextView>(R.id.name_dir).text = backup.index!!.name
                // Copies path_dir's colors so that a recycled row loses the red set by the error
                // branch.
                itemView.findViewById<TextView>(R.id.name_dir).setTextColor(itemView.findViewById<TextView>(R.id.path_dir).textColors)
                val cal = Calendar.getInstance()
                // data_time is in epoch milliseconds and is shown as "HH:mm dd.MM.yyyy".
                cal.timeInMillis = backup.index!!.data_time
                val sdf_time = SimpleDateFormat("HH:mm")
                val sdf_data = SimpleDateFormat("dd.MM.yyyy")
                itemView.findViewById<TextView>(R.id.path_dir).text = sdf_time.format(cal.time) + " " + sdf_data.format(cal.time)
                itemView.findViewById<ImageView>(R.id.renameBackup).visibility = View.VISIBLE
            }
            else
            {
                // INVISIBLE keeps the icon's space, so the row layout does not shift.
                itemView.findViewById<ImageView>(R.id.renameBackup).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.name_dir).text = "Ошибка"
                itemView.findViewById<TextView>(R.id.name_dir).setTextColor(Color.RED)

                // Codes 1 to 4 map to messages. Any other non-zero code leaves path_dir empty.
                var str = ""
                if (backup.error_code == 1) str = "Установленный пароль не подходит"
                if (backup.error_code == 2) str = "Не все части бэкапа найдены"
                if (backup.error_code == 3 || backup.error_code == 4) str = "Ошибка формата бэкапа"

                itemView.findViewById<TextView>(R.id.path_dir).text = str
            }

        }

    }
}
