// A stand-in for the VK API (api.vk.com) and VK sign-in (oauth.vk.com), for tests and the start:
// a small HTTPS server on 127.0.0.1 answering from its own state the methods AccountWorker calls.
package com.dordevex.vkbackup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class VkStub {
    class User(val id: Long, val token: String, val firstName: String, val lastName: String)
    class Doc(val id: Long, val ownerId: Long, val title: String, val data: ByteArray)

    val users = mutableListOf<User>()
    val docs = mutableListOf<Doc>()                    // oldest first
    val uploads = HashMap<String, ByteArray>()
    val captchas = HashMap<String, String>()           // captcha_sid -> code
    var captchaNext = false                            // the next method call answers error 14
    var captchaCode = ""                               // the code of the last captcha shown
    var signedInUser: User? = null                     // who signs in at /authorize
    private var lastId = 0L
    private val server: HttpsServer
    val baseUrl: String

    init {
        val ks = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("stubs.keystore")).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
        baseUrl = "https://127.0.0.1:" + server.address.port
    }

    fun addUser(token: String, firstName: String, lastName: String) =
        User(++lastId, token, firstName, lastName).also { users.add(it) }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(s: String?) = (s ?: "").split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        try {
            when {
                path.startsWith("/method/") -> {
                    val res = method(path.removePrefix("/method/"), q)
                    reply(ex, 200, "application/json; charset=utf-8", res.toString().toByteArray())
                }
                path == "/upload" -> {
                    val body = ex.requestBody.readBytes()
                    val start = String(body, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
                    val key = "f" + (++lastId)
                    // Keeps the bytes from after the first blank line up to a trailer as long as
                    // "\r\n----\r\n". So only a single-part body ending in a trailer of that exact
                    // length is read as VK's upload server would read it.
                    uploads[key] = body.copyOfRange(start, body.size - "\r\n----\r\n".length)
                    reply(ex, 200, "application/json", JSONObject().put("file", key).toString().toByteArray())
                }
                path.startsWith("/doc/") ->
                    reply(ex, 200, "application/octet-stream", docs.first { it.id == path.removePrefix("/doc/").toLong() }.data)
                path.startsWith("/captcha/") -> reply(ex, 200, "image/png", png(captchas[path.removePrefix("/captcha/")]!!))
                path.startsWith("/photo/") -> reply(ex, 200, "image/png", png(path.removePrefix("/photo/")))
                path == "/authorize" -> {
                    val u = signedInUser!!
                    // Redirects at once to redirect_uri with the token of signedInUser, shows no
                    // sign-in form and ignores client_id and scope. VK sign-in asks the user to
                    // log in and grant access first.
                    ex.responseHeaders.add("Location", q["redirect_uri"] + "#access_token=" + u.token + "&expires_in=0&user_id=" + u.id)
                    reply(ex, 302, "text/html", ByteArray(0))
                }
                else -> reply(ex, 404, "text/plain", ByteArray(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(ex, 500, "text/plain", ByteArray(0))
        }
    }

    private fun error(code: Int, msg: String) = JSONObject().put("error", JSONObject().put("error_code", code).put("error_msg", msg))

    private fun captcha(): JSONObject {
        val sid = "" + (++lastId)
        captchaCode = "" + (10000 + (Math.random() * 90000).toInt())
        captchas[sid] = captchaCode
        val err = error(14, "Captcha needed")
        err.getJSONObject("error").put("captcha_sid", sid).put("captcha_img", "$baseUrl/captcha/$sid")
        return err
    }

    private fun docJson(d: Doc) = JSONObject().put("id", d.id).put("owner_id", d.ownerId).put("title", d.title)
        .put("size", d.data.size).put("ext", d.title.substringAfterLast(".")).put("url", "$baseUrl/doc/${d.id}").put("type", 8)

    private fun method(name: String, q: Map<String, String>): JSONObject {
        val user = users.firstOrNull { it.token == q["access_token"] }
            ?: return error(5, "User authorization failed: invalid access_token (4).")
        if (q.containsKey("captcha_sid")) {
            if (captchas.remove(q["captcha_sid"]) != q["captcha_key"])
                return captcha()
        } else if (captchaNext) {
            captchaNext = false
            return captcha()
        }
        // Below, docs.get returns every document of the caller in one answer and ignores count,
        // offset and owner_id, where VK honours them. users.get always answers for the caller with
        // photo_100, ignoring user_ids and fields, where VK adds photo_100 only when fields asks
        // for it.
        val mine = docs.filter { it.ownerId == user.id }
        val res: Any = when (name) {
            "users.get" -> JSONArray().put(JSONObject().put("id", user.id).put("first_name", user.firstName)
                .put("last_name", user.lastName).put("photo_100", "$baseUrl/photo/${user.id}"))
            "docs.getUploadServer" -> JSONObject().put("upload_url", "$baseUrl/upload")
            "docs.save" -> {
                val d = Doc(++lastId, user.id, q["title"]!!, uploads.remove(q["file"]) ?: return error(100, "file is invalid"))
                docs.add(d)
                JSONObject().put("type", "doc").put("doc", docJson(d))
            }
            "docs.get" -> JSONObject().put("count", mine.size).put("items", JSONArray(mine.reversed().map { docJson(it) }))
            "docs.delete" -> {
                if (!docs.removeIf { it.id == q["doc_id"]!!.toLong() && it.ownerId == user.id && it.ownerId == q["owner_id"]!!.toLong() })
                    return error(1150, "Invalid document id")
                1
            }
            else -> return error(3, "Unknown method passed")
        }
        return JSONObject().put("response", res)
    }

    // a PNG of the text's digits drawn as seven-segment figures (no fonts needed)
    private fun png(text: String): ByteArray {
        val img = BufferedImage(16 * text.length + 8, 32, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = java.awt.Color.BLACK
        val segs = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
        val rects = arrayOf(intArrayOf(2, 0, 8, 2), intArrayOf(10, 2, 2, 10), intArrayOf(10, 14, 2, 10),
            intArrayOf(2, 24, 8, 2), intArrayOf(0, 14, 2, 10), intArrayOf(0, 2, 2, 10), intArrayOf(2, 12, 8, 2))
        text.filter { it.isDigit() }.forEachIndexed { i, c ->
            for (s in 0 until 7)
                if (segs[c - '0'] shr s and 1 == 1)
                    g.fillRect(4 + 16 * i + rects[s][0], 3 + rects[s][1], rects[s][2], rects[s][3])
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
