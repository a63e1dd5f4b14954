/*
 * Lists the backup folders held in the shared backup_dirs list in a RecyclerView, one row per
 * entry with a name, a path and a delete button. The list is saved to the private file dirs.txt
 * with one entry per line. readBackupDirs rebuilds it from that file, and deleting a row rewrites
 * the file and refreshes the activity. From Android Q the entries are tree URI strings, and on
 * older versions they are plain file paths.
 */
package com.dordevex.vkbackup

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Scanner

class DirAdapter(var activity: MainActivity): RecyclerView.Adapter<DirAdapter.DirViewsHolder>()
{
    class DirViewsHolder(itemView: View, var activity: MainActivity): RecyclerView.ViewHolder(itemView)
    {
        fun bind(path: String)
        {
            // Deletion is refused while any of restoreStart, backupStart or parserNewFilesStart is
            // true in the "data" preferences.
            itemView.findViewById<ImageView>(R.id.deleteBackup).setOnClickListener {
                val sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
                val restoreStart = sp.getBoolean("restoreStart", false)
                val backupStart = sp.getBoolean("backupStart", false)
                val parserFilesStart = sp.getBoolean("parserNewFilesStart", false)
                if(!restoreStart&&!backupStart&&!parserFilesStart)
                {
                    // The entry is removed in memory first, so that writeBackupDirs saves the list
                    // without it before the messenger and the activity are told to refresh.
                    backup_dirs.remove(path)
                    writeBackupDirs(activity)
                    //уведомить сервер о том что пользователь удалил пути к сохранению
                    ServerConnect.sendStatistic(StatisticCodes.REMOVE_BACKUP_DIR, path)
                    activity.messenger!!.send(ActivityMessenger.UPDATE_BACKUP_DIRS_TS)
                    activity.setBackupDirs()
                }
                else Toast.makeText(activity, "Удалять директории нельзя, пока задача запущена!", Toast.LENGTH_SHORT).show()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Q the entry is parsed as a tree URI. The name comes from its DocumentFile
                // and the second line shows the URI's last path segment.
                val uri = Uri.parse(path)
                val root = DocumentFile.fromTreeUri(activity, uri)!!
                itemView.findViewById<TextView>(R.id.name_dir).text = root.name
                itemView.findViewById<TextView>(R.id.path_dir).text = uri.lastPathSegment
            }
            else
            {
                val file = DocumentFile.fromFile(File(path))
                itemView.findViewById<TextView>(R.id.name_dir).text = file.name
                itemView.findViewById<TextView>(R.id.path_dir).text = path
            }
        }
    }

    override fun onBindViewHolder(holder: DirViewsHolder, position: Int) {
        // Adapter positions index straight into backup_dirs, so the list must not change between a
        // count and a bind without the adapter being refreshed.
        holder.bind(backup_dirs[position])
    }

    override fun getItemCount(): Int {
        return backup_dirs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirViewsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.backup_dir_item, parent, false)
        return DirViewsHolder(view, activity)
    }

    companion object
    {
        var backup_dirs = ArrayList<String>()

        fun writeBackupDirs(context: Context)
        {
            // MODE_PRIVATE overwrites the old file, so an empty list leaves it empty.
            val out = context.openFileOutput("dirs.txt", Context.MODE_PRIVATE)
            for(file in backup_dirs){
                val byts = (file+"\n").toByteArray()
                out.write(byts)
            }
            out.close()
        }

        @Throws(IOException::class)
        fun readBackupDirs(context: Context)
        {
            // Clearing first makes the file the only source. If dirs.txt is missing, openFileInput
            // throws and the list stays empty.
            backup_dirs.clear()
            val inp = context.openFileInput("dirs.txt")
            val sc = Scanner(inp)
            while (sc.hasNextLine()) {
                val path = sc.nextLine()
                // Duplicate lines are skipped, e.g. lines a, b, a give [a, b] when both can be
                // accessed.
                if(!backup_dirs.contains(path)) {
                    var can_read: DocumentFile
                    // The API level decides whether the line is read as a tree URI or a file path,
                    // matching how bind shows it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        can_read = DocumentFile.fromTreeUri(context, Uri.parse(path))!!
                    else can_read = DocumentFile.fromFile(File(path))
                    //добавляются только папки, доступные для чтения и записи
                    if (can_read.canWrite() && can_read.canRead()) {
                        backup_dirs.add(path)
                    }
                }
            }
            inp.close()
        }
    }
}
