/*
 * Models one node of a backup tree. A directory node gets an empty child list, and a file node
 * gets a random 15-character backup_name. That name is kept unique through a set in the companion
 * object that all instances share.
 */
package com.dordevex.vkbackup

class BackupEntity {
    var name: String
    var parts: Any? = null
    var tree: ArrayList<BackupEntity>? = null
    var backup_name: String? = null

    constructor(name_: String, is_dir: Boolean){
        name = name_

        if (is_dir)
            tree = ArrayList()
        else
            backup_name = randomName()
    }

    companion object {
        var names_set: HashSet<String> = HashSet()

        val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        fun randomName_raw(): String {
            return (1..15)
                    .map { kotlin.random.Random.nextInt(0, charPool.size) }
                    .map(charPool::get)
                    .joinToString("")
        }
        fun randomName(): String
        {
            // Draws names until one is missing from names_set, then records it. The loop has no
            // cap, so it returns only once an unused name is drawn.
            while (true) {
                val new_name = randomName_raw()
                if (!names_set.contains(new_name)) {
                    names_set.add(new_name)
                    return new_name
                }
            }
        }
    }
}
