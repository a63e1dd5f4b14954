/*
 * Talks to the VK API for the app: call builds a GET URL with the saved token, vk_api_method
 * returns the "response" part or throws, and the upload, index and listing methods are built on
 * it. Inside WorkerService, a captcha error (code 14) becomes a notification, and the calling
 * thread waits on captchaSem until sendCaptchaRes hands in an answer from another thread. A backup
 * is a set of documents: parts named back_<data_time>_<n>.zip plus one password-protected index
 * zip, which uploadConfigFile writes and getBackups reads back. Temporary zips live in
 * GlobalVars.tempPath and are deleted around each use.
 */
package com.dordevex.vkbackup

import android.content.Context
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Semaphore

class AccountWorker(var context: Context, var inService: Boolean) {

    companion object {
        const val ACC_OK = "ok"
        const val ACC_ERR = "err"
    }

    /**
     * Starts with no permits, so vk_api_method blocks until sendCaptchaRes releases one, and each
     * release lets one waiting call retry.
     */
    private val captchaSem = Semaphore(0)
    /**
     * Written by sendCaptchaRes before its release; an empty string is the cancel signal.
     */
    private var captchaAnswer = ""

    private fun prefs() = context.getSharedPreferences("data", Context.MODE_PRIVATE)

    /**
     * Key for every index zip this worker writes or opens; GlobalVars.def_pass is used when no
     * backupPassword is saved.
     */
    private fun password() = prefs().getString("backupPassword", GlobalVars.def_pass)!!

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The URL is the base from the vkbackup.vk.api property, the method, the caller's params, then
     * token and version: method docs.get with params count=2000 gives
     * <base>/method/docs.get?count=2000&access_token=...&v=5.131, and empty params add no extra
     * '&'.
     */
    private fun call(method: String, params: String): JSONObject {
        val url = System.getProperty("vkbackup.vk.api", "https://api.vk.com") + "/method/" + method + "?" +
                (if (params == "") "" else "$params&") + "access_token=" + enc(prefs().getString("token", "")!!) + "&v=5.131"
        val res = doGet(url)
        // doGet reports a failed request with the text "error"; turning it into IOException lets
        // checkAccount and failed treat it as a network fault.
        if (res == "error")
            throw IOException("no connection")
        return JSONObject(res)
    }

    // the "response" of a VK API method; an API error throws VkApiError, a network failure IOException
    fun vk_api_method(method: String, params: String): Any {
        var json = call(method, params)
        var err = json.optJSONObject("error") ?: return json.get("response")
        // Any other error goes straight to the caller, and so does a captcha outside the service,
        // where there is no WorkerService to notify.
        if (err.getInt("error_code") != 14 || !inService)
            throw VkApiError(err.getInt("error_code"), err.getString("error_msg"))

        // inService true means the context is the WorkerService; the cast fails otherwise.
        val service = context as WorkerService
        ServerConnect.sendStatistic(StatisticCodes.CAPTCHA)
        if (service.notifyManager == null)
            service.notifyManager = NotifyManager(NotifyManager.OTHER_MODE, service)
        // Drops permits left from an earlier captcha, so the first acquire really waits for an
        // answer to this one.
        captchaSem.drainPermits()
        service.notifyManager!!.captchaNotify(err.getString("captcha_img"))
        while (true) {
            captchaSem.acquire()
            // An empty answer is the cancel path: the activity is closed and the original error 14
            // is thrown.
            if (captchaAnswer == "") {
                service.sendToActivity(ActivityMessenger.FINISH_ACT)
                throw VkApiError(err.getInt("error_code"), err.getString("error_msg"))
            }
            // Retries the same call with captcha_sid and the typed answer appended to the params.
            json = call(method, (if (params == "") "" else "$params&") + "captcha_sid=" +
                    enc(err.getString("captcha_sid")) + "&captcha_key=" + enc(captchaAnswer))
            // A retry with no error ends the loop, and json then holds the reply.
            err = json.optJSONObject("error") ?: break
            if (err.getInt("error_code") != 14) {
                service.sendToActivity(ActivityMessenger.FINISH_ACT)
                throw VkApiError(err.getInt("error_code"), err.getString("error_msg"))
            }
            // A wrong code brings error 14 again with a fresh image, which goes to the open
            // activity; the loop then waits for another answer.
            service.sendToActivity(ActivityMessenger.WRONG_CODE_CAPTCH, err.getString("captcha_img"))
        }
        ServerConnect.sendStatistic(StatisticCodes.CAPTCHA_RESOLVED)
        service.sendToActivity(ActivityMessenger.FINISH_ACT)
        return json.get("response")
    }

    /**
     * Setting the answer before release matters: the semaphore release makes the new value visible
     * to the thread woken in vk_api_method.
     */
    fun sendCaptchaRes(answer: String) {
        captchaAnswer = answer
        captchaSem.release()
    }

    /**
     * A successful users.get gives "ok" and a VK error such as a refused token gives ACC_ERR.
     * Anything else, including the IOException of a failed request, gives "net".
     */
    fun checkAccount(): String {
        return try {
            vk_api_method("users.get", "")
            ACC_OK
        } catch (e: VkApiError) {
            ACC_ERR
        } catch (e: Throwable) {
            "net"
        }
    }

    // saves the file as a document titled title; null when the work was stopped
    private fun uploadDoc(file: File, title: String): JSONObject? {
        val server = vk_api_method("docs.getUploadServer", "") as JSONObject
        // doUpload gets the service only when running in it. Its text reply is "stop", an
        // "error..." text, or JSON whose "file" field docs.save turns into a document.
        val res = doUpload(server.getString("upload_url"), file, inService, if (inService) context as WorkerService else null)
        if (res == "stop")
            return null
        if (res.startsWith("error"))
            throw Exception(res)
        val doc = vk_api_method("docs.save", "file=" + enc(JSONObject(res).getString("file")) + "&title=" + enc(title))
        return (doc as JSONObject).getJSONObject("doc")
    }

    /**
     * Always returns true, the value that uploadPart and uploadConfigFile use for "stop"; an
     * IOException also sets BackupVars.network_error.
     */
    private fun failed(e: Throwable): Boolean {
        e.printStackTrace()
        if (e is IOException)
            BackupVars.network_error = true
        return true
    }

    /**
     * true tells the caller to stop: the upload was stopped, PROCESS_WORK was switched off, or the
     * upload threw. false means go on with the next part.
     */
    fun uploadPart(file: File, name: String): Boolean {
        return try {
            uploadDoc(file, name) == null || !GlobalVars.PROCESS_WORK
        } catch (e: Throwable) {
            failed(e)
        }
    }

    /**
     * Packs WorkerService.genBackupIndex as the single entry "index" of a zip encrypted with the
     * backup password, named so getBackups finds it. Returns true when stopped or failed and false
     * when saved.
     */
    fun uploadConfigFile(index: BackupIndex): Boolean {
        val zf = File(GlobalVars.tempPath, "back_" + index.data_time + "_index.zip")
        return try {
            // Deleted first so ZipFile writes a new archive instead of adding to a leftover one.
            zf.delete()
            val params = BackupVars.getZipParameters()
            params.fileNameInZip = "index"
            ZipFile(zf, password().toCharArray()).addStream(ByteArrayInputStream(WorkerService.genBackupIndex(index)), params)
            uploadDoc(zf, zf.name) == null
        } catch (e: Throwable) {
            failed(e)
        } finally {
            zf.delete()
        }
    }

    fun removeBackup(backup: Backup) {
        // The index document goes first, then each part id; a VK error ends the loop there.
        vk_api_method("docs.delete", "owner_id=" + backup.owner_id + "&doc_id=" + backup.index_doc_id)
        for (id in backup.parts_docs_ids)
            vk_api_method("docs.delete", "owner_id=" + backup.owner_id + "&doc_id=" + id)
    }

    // the user's backups, found by their index documents "back_<data_time>_index.zip"
    fun getBackups(): MutableList<Backup> {
        val items = (vk_api_method("docs.get", "count=2000") as JSONObject).getJSONArray("items")
        val docs = (0 until items.length()).map { items.getJSONObject(it) }
        val backups = mutableListOf<Backup>()
        val zf = File(GlobalVars.tempPath, "list_index.zip")
        for (doc in docs) {
            // Only index documents start a backup: the title back_42_index.zip gives dt 42, and
            // other titles are skipped.
            val dt = Regex("back_(\\d+)_index\\.zip").matchEntire(doc.getString("title"))?.groupValues?.get(1) ?: continue
            val backup = Backup(doc)
            backup.owner_id = doc.getLong("owner_id")
            backup.index_doc_id = doc.getLong("id")
            // Each document titled back_<dt>_<n>.zip becomes entry n, so back_42_0.zip and
            // back_42_1.zip map to 0 and 1.
            val parts = docs.mapNotNull { d ->
                Regex("back_${dt}_(\\d+)\\.zip").matchEntire(d.getString("title"))?.let { it.groupValues[1].toInt() to d }
            }.toMap()
            // Set before the index is read, so a backup whose index can't be opened still carries
            // its part ids for removeBackup.
            backup.parts_docs_ids = ArrayList(parts.values.map { it.getLong("id") })
            backups.add(backup)

            // One temp file serves every index in turn and is cleared before and after each
            // download.
            zf.delete()
            doDownload(doc.getString("url"), zf.name, false)
            val data = try {
                val zip = ZipFile(zf, password().toCharArray())
                // An archive with no entries gives error_code 3. Otherwise the first entry is
                // read, which is the single "index" entry uploadConfigFile writes.
                if (zip.fileHeaders.isEmpty()) {
                    backup.error_code = 3
                    continue
                }
                zip.getInputStream(zip.fileHeaders[0]).use { it.readBytes() }
            } catch (e: ZipException) {
                // A wrong password gives error_code 1 and any other zip or download failure gives
                // 4; the backup stays in the list with that code.
                backup.error_code = if (e.type == ZipException.Type.WRONG_PASSWORD) 1 else 4
                continue
            } catch (e: Throwable) {
                backup.error_code = 4
                continue
            } finally {
                zf.delete()
            }
            // Data that WorkerService.genIndexByData can't parse also gives error_code 3.
            val index = try {
                WorkerService.genIndexByData(data)
            } catch (e: Throwable) {
                backup.error_code = 3
                continue
            }
            backup.index = index
            // Parts are placed by number: count_parts 3 with only parts 0 and 2 gives [doc0, null,
            // doc2], so error_code 2 marks the gap.
            val ordered = (0 until index.count_parts).map { parts[it] }
            if (ordered.contains(null)) {
                backup.error_code = 2
                continue
            }
            backup.parts = ArrayList(ordered.filterNotNull())
            // Ids and urls are rebuilt in part order, leaving out any part numbered at or past
            // count_parts.
            backup.parts_docs_ids = ArrayList(backup.parts!!.map { it.getLong("id") })
            backup.parts_urls = backup.parts!!.map { it.getString("url") }.toTypedArray()
        }
        return backups
    }
}
