/*
 * Lets the user pick new places for backup folders listed in GlobalVars.list_to_solve before a
 * restore. Each pick returns with the item's position as requestCode. count_unresolved drops on an
 * item's first pick, and the Done button appears when it reaches zero. done() writes the choices
 * into the backup's index tree and starts the restore through ActivityMessenger.
 */
package com.dordevex.vkbackup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ResolveActivity : AppCompatActivity() {
    var messenger: ActivityMessenger? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resolve)
        messenger = ActivityMessenger.connectActivity(this)

        // The counters start over each time the screen is created.
        GlobalVars.count_unresolved = GlobalVars.list_to_solve!!.size
        GlobalVars.count_deleted = 0

        val list = findViewById<RecyclerView>(R.id.resolveList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SolveAdapter()
        findViewById<Button>(R.id.done).setOnClickListener { done() }
    }

    // requestCode is the item's position
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = MainActivity.pickedPath(this, resultCode, data) ?: return
        val item = GlobalVars.list_to_solve!![requestCode]
        // Only an item's first pick counts, so picking it again doesn't lower the count twice.
        if (item.new_path == "")
            GlobalVars.count_unresolved--
        item.new_path = path
        // Redraws the row with its new path.
        item.this_holder?.bind(item, requestCode)
        if (GlobalVars.count_unresolved == 0)
            findViewById<Button>(R.id.done).visibility = View.VISIBLE
    }

    fun done() {
        val backup = GlobalVars.backup_to_solve!!
        val tree = backup.index!!.tree
        // Highest index first, so removeAt doesn't shift entries still to be handled: with 2 and
        // 5, entry 5 goes first.
        for (item in GlobalVars.list_to_solve!!.sortedByDescending { it.index })
            if (item.to_restore)
                tree[item.index].name = item.new_path
            else
                tree.removeAt(item.index)

        ServerConnect.sendStatistic(StatisticCodes.TO_RESOLVE)
        messenger!!.send(ActivityMessenger.START_RESTORE_TS, backup)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
