// A stand-in for the app's own update/statistics server ("vkbackup.server" = address), for tests and the start.
// It records the statistics it receives and answers only from its own state: key, announcements (each one is
// handed to the next client that asks, once), apk.
// Protocol (as native-lib.cpp): lines, fields split by TAB, \ TAB LF CR escaped as \\ \t \n \r.
//   HELLO <hex key> -> OK | DENIED;  STAT <code> [<text>];  NEWS -> announcements, END;  APK -> SIZE <n> + bytes | NONE
//   announcements: UPDATE <name> <code> <priority> <changelog> | MESSAGE <title> <text> | DONAT | SHARE
package com.dordevex.vkbackup.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class AppServerStub(var key: ByteArray) {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port get() = server.localPort
    val address get() = "127.0.0.1:$port"
    val announcements = ConcurrentLinkedQueue<List<Any>>()  // e.g. listOf("UPDATE", "2.0", 5, 1, "changelog")
    var apk: File? = null
    var chunkDelayMs = 0L                                     // pause after each 1 KB of the apk
    val stats: MutableList<Pair<Int, String?>> = Collections.synchronizedList(ArrayList())

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { try { s.use { serve(it) } } catch (e: Exception) { } }
            }
        }
    }

    fun waitStat(code: Int, timeoutMs: Long = 5000): Pair<Int, String?>? = synchronized(stats) {
        val end = System.currentTimeMillis() + timeoutMs
        var found = stats.find { it.first == code }
        while (found == null && System.currentTimeMillis() < end) {
            (stats as Object).wait(maxOf(1, end - System.currentTimeMillis()))
            found = stats.find { it.first == code }
        }
        found
    }

    fun close() = server.close()

    private fun serve(s: Socket) {
        val inp = s.getInputStream().bufferedReader()
        val out = s.getOutputStream()
        fun send(vararg f: Any) = out.write((f.joinToString("\t") { esc(it.toString()) } + "\n").toByteArray())
        if (inp.readLine() != "HELLO\t" + key.joinToString("") { "%02x".format(it) }) return send("DENIED")
        send("OK")
        while (true) {
            val f = (inp.readLine() ?: return).split('\t').map(::unesc)
            when (f[0]) {
                "STAT" -> synchronized(stats) {
                    stats.add(f[1].toInt() to f.getOrNull(2))
                    (stats as Object).notifyAll()
                }
                "NEWS" -> {
                    while (true) send(*(announcements.poll() ?: break).toTypedArray())
                    send("END")
                }
                "APK" -> {
                    val bytes = apk?.readBytes() ?: return send("NONE")
                    send("SIZE", bytes.size)
                    for (i in bytes.indices step 1024) {
                        out.write(bytes, i, minOf(1024, bytes.size - i))
                        out.flush()
                        Thread.sleep(chunkDelayMs)
                    }
                }
            }
        }
    }

    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")

    private fun unesc(s: String) = Regex("\\\\(.)").replace(s) {
        when (val c = it.groupValues[1]) { "t" -> "\t"; "n" -> "\n"; "r" -> "\r"; else -> c }
    }
}
