package com.dordevex.vkbackup

import android.net.Uri

// a folder of the backup that can't be restored where it was; index is its place in the backup's tree
class ResolveItem(var index: Int, path: String) {
    var name: String = Uri.decode(path).substringAfterLast('/').substringAfterLast(':')
    var old_path: String = path
    var new_path: String = ""
    var to_restore = true
    var this_holder: SolveAdapter.SolveViewsHolder? = null
}
