/*
 * A RecyclerView adapter that shows one row per ResolveItem from GlobalVars.list_to_solve. Each
 * row lets the user switch restoring on or off for that item and pick a new target directory. The
 * directory picker is started for a result with the row position as its request code, so the host
 * activity can match the result to the item. Switching a row updates the shared counters
 * count_deleted and count_unresolved, which decide whether the activity's done button is shown.
 * list_to_solve must be non-null before the adapter is used.
 */
package com.dordevex.vkbackup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import ru.bartwell.exfilepicker.ExFilePicker

class SolveAdapter : RecyclerView.Adapter<SolveAdapter.SolveViewsHolder>() {
    override fun onBindViewHolder(holder: SolveViewsHolder, position: Int) {
        // The position is passed on so the row's picker can use it as its request code.
        holder.bind(GlobalVars.list_to_solve!![position],position)
    }

    override fun getItemCount(): Int = GlobalVars.list_to_solve!!.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SolveViewsHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.resolve_item, parent, false)
        return SolveViewsHolder(view,parent.context)
    }

    /**
     * context must be an AppCompatActivity, because bind casts it to start the picker and to reach
     * the done button.
     */
    class SolveViewsHolder(itemView: View, var context: Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: ResolveItem,point_item:Int) {
            // Records which holder shows this item. RecyclerView recycles holders, so the item can
            // keep pointing at a holder that has since been bound to another item.
            item.this_holder = this
            itemView.findViewById<TextView>(R.id.name_dir).text = item.name
            val pathDir=itemView.findViewById<TextView>(R.id.path_dir)
            val imagvew=itemView.findViewById<ImageView>(R.id.imageView)
            val delDir=itemView.findViewById<Button>(R.id.del_dir)
            val swapPath=itemView.findViewById<Button>(R.id.select_path)
            if (item.to_restore)
                setRestore(item,imagvew,pathDir,delDir,swapPath)
            else
                setNotRestore(imagvew,delDir,swapPath,pathDir)
            val activity= context as AppCompatActivity
            swapPath.setOnClickListener {
                // On Q and above the system directory-tree picker is used with read, write and
                // prefix grants; on older versions ExFilePicker picks a single directory. Both
                // report back under the request code point_item.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    i.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    activity.startActivityForResult(i, point_item)
                }
                else {
                    val picker= ExFilePicker()
                    // An unavailable storage volume shows up as null; start from /sdcard then
                    for (files in context.getExternalCacheDirs())
                        if (files == null)
                            picker.setStartDirectory("/sdcard")
                    picker.setCanChooseOnlyOneItem(true)
                    picker.setChoiceType(ExFilePicker.ChoiceType.DIRECTORIES)
                    picker.start(activity, point_item)
                }
            }
            // Switches the row. Example: 3 items, 2 without a new path, so count_unresolved is 2.
            // Skipping one unresolved item makes the counters 1 and 1. Skipping the second makes
            // count_unresolved 0 with count_deleted 2, not 3, so done appears. Skipping the third
            // makes count_deleted 3, which equals the size, so done is hidden again.
            delDir.findViewById<Button>(R.id.del_dir).setOnClickListener {
                if (item.to_restore) {
                    GlobalVars.count_deleted++
                    if (item.new_path=="") {
                        GlobalVars.count_unresolved--
                        if (GlobalVars.count_unresolved==0 && GlobalVars.count_deleted!= GlobalVars.list_to_solve!!.size)
                            activity.findViewById<Button>(R.id.done).visibility = Button.VISIBLE
                    }
                    setNotRestore(imagvew,delDir,swapPath,pathDir)
                    if (GlobalVars.count_deleted== GlobalVars.list_to_solve!!.size)
                        activity.findViewById<Button>(R.id.done).visibility = Button.INVISIBLE
                }
                else {
                    // Turning restore back on for an item with no new path makes it unresolved
                    // again and hides done. Done is shown only when no unresolved items remain.
                    GlobalVars.count_deleted--
                    if (item.new_path=="") {
                        GlobalVars.count_unresolved++
                        activity.findViewById<Button>(R.id.done).visibility = Button.INVISIBLE
                    }
                    setRestore(item,imagvew,pathDir,delDir,swapPath)
                    if (GlobalVars.count_unresolved==0)
                        activity.findViewById<Button>(R.id.done).visibility = Button.VISIBLE
                }
                // The flag flips last, so both branches above read the state from before the
                // click.
                item.to_restore=!item.to_restore
            }
        }

        /**
         * With a chosen path the row shows the tick icon. On Q and above new_path holds a tree URI
         * string and only its last path segment is shown; the !! throws if that segment is
         * missing. Without a new path the old path is shown next to the other icon.
         */
        private fun setRestore(item: ResolveItem,imgview:ImageView,pathView:TextView,delView:Button,swapView:Button) {
            if (item.new_path!="") {
                imgview.setImageResource(R.drawable.ic_tick)
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = Uri.parse(item.new_path)
                    pathView.text = uri.lastPathSegment!!
                }
                else
                    pathView.text=item.new_path
            }
            else{
                imgview.setImageResource(R.drawable.ic_crst)
                pathView.text=item.old_path
            }
            delView.text="Не восстанавливать"
            delView.getBackground().setTint(Color.parseColor("#C54343"))
            swapView.visibility= Button.VISIBLE
            pathView.visibility= TextView.VISIBLE
        }

        /**
         * INVISIBLE rather than GONE keeps the row's layout size while the picker button and path
         * are hidden.
         */
        private fun setNotRestore(imgview:ImageView,delView:Button,swapView:Button,pathView:TextView) {
            imgview.setImageDrawable(null)
            delView.getBackground().setTint(Color.parseColor("#FF018786"))
            delView.text="Восстанавливать"
            swapView.visibility= Button.INVISIBLE
            pathView.visibility= TextView.INVISIBLE
        }

    }
}
