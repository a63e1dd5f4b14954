/*
 * Holds a backup's mutable state: its JSON config, part objects, index, document ids, part URLs
 * and an error code.
 */
package com.dordevex.vkbackup

import org.json.JSONObject

class Backup(
    var config_obj:JSONObject
) {
    var parts: ArrayList<JSONObject>? = arrayListOf<JSONObject>()
    var index: BackupIndex? = null
    var owner_id: Long = 0
    var index_doc_id: Long = 0
    var parts_docs_ids: ArrayList<Long> = arrayListOf<Long>()
    var error_code: Int = 0
    var parts_urls:Array<String>? = null
}
